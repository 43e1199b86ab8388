/*
 * Turns connectivity broadcasts into one integer state and hands it to the static listener held by
 * HomeFragment. Nothing is sent while that listener is null or for other actions.
 */
package com.belmedor.busassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmedor.busassistant.fragment.HomeFragment;

/**
 * 网络变化广播: 通知 HomeFragment.evevt (-1 无网络, 0 移动网络, 1 WIFI)
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && HomeFragment.evevt != null) {
            HomeFragment.evevt.onNetChange(getNetWorkState(context));
        }
    }

    /**
     * Returns -1 when there is no active network or it is not connected, 1 for Wi-Fi, and 0 for
     * any other connected type, not only mobile data.
     */
    private static int getNetWorkState(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    public interface NetEvevt {
        void onNetChange(int netState);
    }
}
