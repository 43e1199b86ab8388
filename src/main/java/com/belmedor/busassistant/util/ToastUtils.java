/*
 * Shows short toasts on the application context, and blocking progress dialogs on a context the
 * caller supplies.
 */
package com.belmedor.busassistant.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.belmedor.busassistant.AppContext;

/**
 * 提示工具
 */
public class ToastUtils {
    public static void showShort(String text) {
        // Uses AppContext, so no Activity is needed; like any Toast, call it on a thread that has
        // a Looper.
        Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /** 返回已显示的等待框, 调用方负责 dismiss */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        return ProgressDialog.show(context, null, message);
    }
}
