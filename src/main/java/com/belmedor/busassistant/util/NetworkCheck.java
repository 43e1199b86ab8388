/*
 * Thin alias that forwards to AppUtil.isNetworkAvailable for the given context.
 */
package com.belmedor.busassistant.util;

import android.content.Context;

/**
 * 网络检查
 */
public class NetworkCheck {
    public static boolean checkNetWork(Context context) {
        return AppUtil.isNetworkAvailable(context);
    }
}
