// Stand-in for Baidu speech's event callback interface (events such as asr.ready, asr.partial, asr.finish).
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
