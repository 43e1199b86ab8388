// Stand-in for Baidu TTS's internal text encodings; a() gives the charset name, b() its numeric code as text.
package com.baidu.tts.f;

public enum d {
    UTF8("UTF-8", "1");

    private final String name;
    private final String code;

    d(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String a() {
        return name;
    }

    public String b() {
        return code;
    }
}
