// Stand-in for Baidu TTS's engine mode.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
