/*
 * Posts a high-priority reminder with default sound, vibration and lights, creating its channel
 * first on Android 8 and later. Tapping the notification opens AlarmActivity and dismisses it.
 */
package com.belmedor.busassistant.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belmedor.busassistant.activity.AlarmActivity;

/**
 * 提醒通知(带声音和振动), 点击打开提醒列表
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "alarm";
    /**
     * Incremented before each notify, so ids start at 1 and each call within a process adds a new
     * notification rather than replacing the last one.
     */
    private static int notifyId = 0;

    public static void addNotificaction(Context context, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset it, so repeated calls leave
            // the existing channel in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "乘车提醒", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent, holding the latest intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        manager.notify(++notifyId, builder.build());
    }
}
