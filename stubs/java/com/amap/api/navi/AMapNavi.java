// Stand-in for AMap's navigation engine (a plain stand-in): a walking route is planned as the
// straight line between its ends and reported as success; navigation start is announced as guidance
// text. Listeners are called on the main Looper.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    /** Error code reported when a route end is missing. */
    public static final int ERROR_NO_ROUTE_END = 2;
    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private int routeMeters = -1;

    private interface Call {
        void on(AMapNaviListener l);
    }

    private AMapNavi() {
    }

    /**
     * The context is not used here; the SDK builds its engine from it.
     */
    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    private void report(final Call call, final AMapNaviListener only) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    if (only == null || only == l) call.on(l);
                }
            }
        });
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        report(new Call() {
            @Override
            public void on(AMapNaviListener l) {
                l.onInitNaviSuccess();
            }
        }, listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        if (from == null || to == null) {
            routeMeters = -1;
            report(new Call() {
                @Override
                public void on(AMapNaviListener l) {
                    l.onCalculateRouteFailure(ERROR_NO_ROUTE_END);
                }
            }, null);
            return false;
        }
        float[] d = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), d);
        // Rounded to whole metres (1234.6 m gives 1235); the SDK measures the walking path it
        // plans instead.
        routeMeters = Math.round(d[0]);
        report(new Call() {
            @Override
            public void on(AMapNaviListener l) {
                l.onCalculateRouteSuccess();
            }
        }, null);
        return true;
    }

    /** Starts guidance along the planned route; false when no route has been planned. */
    public boolean startNavi(int naviType) {
        if (routeMeters < 0) return false;
        // naviType is ignored and only this one text is sent; the SDK keeps sending guidance
        // during the walk.
        final String text = "开始导航，步行约" + routeMeters + "米到达目的地";
        report(new Call() {
            @Override
            public void on(AMapNaviListener l) {
                l.onGetNavigationText(text);
            }
        }, null);
        return true;
    }

    public void destroy() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        synchronized (AMapNavi.class) {
            instance = null;
        }
    }
}
