// Stand-in for Umeng's analytics agent (a cloud service): events are logged under tag "umeng".
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId, String label) {
        Log.i("umeng", "event " + eventId + ": " + label);
    }
}
