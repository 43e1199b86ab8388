// Stand-in for Baidu speech recognition (a device microphone and a cloud recognizer): on "asr.start" it plays the
// recognizer's events for the text in system property busassistant.voice (what the microphone hears); empty = no speech.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EventManagerFactory {
    private static final long STEP_MS = 300;

    public static EventManager create(Context context, String name) {
        return new Recognizer();
    }

    private static class Recognizer implements EventManager {
        private final Set<EventListener> listeners = new LinkedHashSet<EventListener>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private int sessions;

        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        /** asr.start begins a session; asr.cancel drops its pending events; asr.stop only ends capture, so the result still comes. */
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.cancel".equals(name) || "asr.start".equals(name)) main.removeCallbacksAndMessages(null);
            if (!"asr.start".equals(name)) return;
            // Read afresh on each asr.start; params are ignored, though the SDK takes its settings
            // from them.
            String text = System.getProperty("busassistant.voice", "").trim();
            String sn = "sn-" + (++sessions);
            try {
                List<String[]> events = new ArrayList<String[]>();
                events.add(new String[]{"asr.ready", "{}"});
                if (text.length() > 0) {
                    events.add(new String[]{"asr.begin", "{}"});
                    // One partial of the text's first half, rounded up (5 characters give 3),
                    // stands in for the SDK's growing partials.
                    events.add(new String[]{"asr.partial", partial(text.substring(0, (text.length() + 1) / 2), "partial_result", sn)});
                    events.add(new String[]{"asr.end", "{}"});
                    events.add(new String[]{"asr.partial", partial(text, "final_result", sn)});
                    events.add(new String[]{"asr.finish", finish(0, "Speech Recognize success.", sn)});
                } else {
                    events.add(new String[]{"asr.end", "{}"});
                    events.add(new String[]{"asr.finish", finish(7, "No speech", sn)});
                }
                // Events come 300 ms apart (asr.finish at 1800 ms, 900 ms without speech), not
                // paced by audio as in the SDK.
                for (int i = 0; i < events.size(); i++) post(events.get(i), (i + 1) * STEP_MS);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void post(final String[] event, long delay) {
            main.postDelayed(new Runnable() {
                public void run() {
                    for (EventListener l : new ArrayList<EventListener>(listeners)) l.onEvent(event[0], event[1], null, 0, 0);
                }
            }, delay);
        }

        private static String partial(String text, String type, String sn) throws JSONException {
            JSONArray words = new JSONArray().put(text);
            return new JSONObject().put("results_recognition", words).put("result_type", type).put("best_result", text)
                    .put("origin_result", new JSONObject().put("corpus_no", 0).put("err_no", 0).put("sn", sn)
                            .put("result", new JSONObject().put("word", words)))
                    .put("error", 0).toString();
        }

        private static String finish(int error, String desc, String sn) throws JSONException {
            return new JSONObject().put("error", error).put("desc", desc)
                    .put("origin_result", new JSONObject().put("err_no", error).put("sn", sn).put("desc", desc)).toString();
        }
    }
}
