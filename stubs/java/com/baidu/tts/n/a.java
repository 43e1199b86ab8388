// Stand-in for Baidu TTS's internal base class of parameter holders (src/main/java/com/baidu/tts/m/d.java extends it).
package com.baidu.tts.n;

public class a<T> {
}
