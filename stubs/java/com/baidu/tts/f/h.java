// Stand-in for Baidu TTS's internal language constants; a() gives the language code.
package com.baidu.tts.f;

public enum h {
    ZH("ZH");

    private final String code;

    h(String code) {
        this.code = code;
    }

    public String a() {
        return code;
    }
}
