/*
 * Static helpers with no shared state. The only constant, HALF_EARTH, is the metre value of 180
 * degrees, and both Mercator conversions scale by it.
 */
package com.belmedor.busassistant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belmedor.busassistant.info.LonLatInfo;

/**
 * 常用工具: 单位换算、网络、前后台、软键盘、Web 墨卡托(EPSG:3857)坐标换算
 */
public class AppUtil {
    private static final double HALF_EARTH = 20037508.34;

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel; e.g. 10 dp at density 1.25
        // gives 12.5 + 0.5, truncated to 13.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        return HttpUtils.getSington(context).isNetworkConnected(context);
    }

    /** 应用不在前台 */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills importance for this process, so any value other than foreground
        // counts as background.
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static void closeSoftInput(Context context) {
        // Only an Activity has a focused view to take the window token from; other contexts, and
        // an Activity with no focused view, do nothing.
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /** 经纬度 -> 墨卡托米(lng = x, lat = y) */
    public static LonLatInfo lonLat2Mercator(double lng, double lat) {
        double x = lng * HALF_EARTH / 180;
        // Example: lat 0 gives log(tan 45°) = 0, so y = 0, and lng 180 gives x = HALF_EARTH. The
        // log-tan result is in degrees and is scaled to metres on the next line.
        double y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
        return new LonLatInfo(x, y * HALF_EARTH / 180);
    }

    /** 墨卡托米 -> 经纬度 */
    public static LonLatInfo Mercator2lonLat(double x, double y) {
        double lng = x / HALF_EARTH * 180;
        double lat = y / HALF_EARTH * 180;
        // Reverses the latitude step: metres back to degrees, then 2·atan(exp) − π/2 in radians,
        // converted to degrees.
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
        return new LonLatInfo(lng, lat);
    }
}
