/*
 * Keeps a process-wide registry of live activities in opening order. BaseActivity adds each one on
 * create and removes it on destroy. Lookups scan from newest to oldest. The bulk close methods
 * iterate over a copy, because finishing an activity removes it from the live list.
 */
package com.belmedor.busassistant.base;

import android.app.Activity;
import android.content.Context;

import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.service.AlarmGeton;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录存活的界面, 用于按类查找/关闭和退出应用
 */
public class ActivityStackControlUtil {
    private static ActivityStackControlUtil instance;
    /**
     * Kept in opening order, with the newest at the end. Access is unsynchronized; the lifecycle
     * calls that change it arrive on the main thread.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityStackControlUtil getActivityStackControlUtil() {
        if (instance == null) {
            instance = new ActivityStackControlUtil();
        }
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /** 最近打开的该类界面, 没有则为 null */
    public Activity getActivity(Class<?> cls) {
        // The backwards scan returns the most recently added match. The class must match exactly,
        // so subclasses are not found.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().equals(cls)) {
                return activities.get(i);
            }
        }
        return null;
    }

    public void finishActivity(Activity activity) {
        activities.remove(activity);
        // The activity is removed even when it is already finishing, so the registry drops it at
        // once instead of waiting for onDestroy.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** 关闭该类的所有界面 */
    public void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /** 退出应用: 关闭所有界面并结束进程 */
    public void AppExit(Context context) {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            finishActivity(activity);
        }
        // Killing the process right after the finish calls ends everything at once. Any onDestroy
        // work that has not yet run is lost with the process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** 关闭服务(上车/下车提醒) */
    public void stopServiceRunning(Context context) {
        AlarmGeton.stop(context);
        AlarmGetoff.stop(context);
    }
}
