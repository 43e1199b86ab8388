/*
 * Sends usage events to Umeng's MobclickAgent, each with one string value. Multi-part values are
 * joined, e.g. a position as "lon,lat" and a transfer as "start-end".
 */
package com.belmedor.busassistant.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 使用统计: 以友盟事件记录
 */
public class StatisticsUtils {
    public static void saveUserPosition(Context context, double lon, double lat) {
        // Longitude comes first in the value, e.g. "113.6,34.7".
        MobclickAgent.onEvent(context, "userPosition", lon + "," + lat);
    }

    public static void saveSearchLine(Context context, String lineNo) {
        MobclickAgent.onEvent(context, "searchLine", lineNo);
    }

    public static void saveSearchStation(Context context, String stationName) {
        MobclickAgent.onEvent(context, "searchStation", stationName);
    }

    public static void saveSearchTransfer(Context context, String startName, String endName) {
        MobclickAgent.onEvent(context, "searchTransfer", startName + "-" + endName);
    }
}
