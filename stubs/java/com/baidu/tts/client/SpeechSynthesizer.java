// Stand-in for Baidu's TTS engine (a cloud speech synthesizer): speak() logs the text under tag "TTS" and plays the listener's start/finish.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "default";
    /** Stand-in speaking time per character. */
    private static final long MS_PER_CHAR = 200;
    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<String, String>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;
    private Runnable finishing;
    private int utterances;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    /** Nothing to load: the stand-in plays no audio. */
    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        return setParam("appid", appId);
    }

    public int setApiKey(String apiKey, String secretKey) {
        setParam("apikey", apiKey);
        return setParam("secretkey", secretKey);
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int setAudioStreamType(int type) {
        return setParam("stream", String.valueOf(type));
    }

    public int initTts(TtsMode mode) {
        Log.i("TTS", "init " + mode + " " + params);
        return 0;
    }

    /** Stops what is playing, then "speaks" text: start now, finish after its speaking time. */
    public int speak(final String text) {
        stop();
        final String id = String.valueOf(utterances++);
        Log.i("TTS", "speak[" + params.get(PARAM_SPEAKER) + "]: " + text);
        main.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onSpeechStart(id);
            }
        });
        finishing = new Runnable() {
            public void run() {
                finishing = null;
                if (listener != null) listener.onSpeechFinish(id);
            }
        };
        main.postDelayed(finishing, text.length() * MS_PER_CHAR);
        return 0;
    }

    /** Cuts the current utterance short; its finish is reported at once. */
    public int stop() {
        Runnable r = finishing;
        if (r != null) {
            main.removeCallbacks(r);
            main.post(r);
        }
        return 0;
    }
}
