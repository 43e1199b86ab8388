// Stand-in for AMap navigation's listener: engine ready, route planned or failed, guidance text.
package com.amap.api.navi;

public interface AMapNaviListener {
    void onInitNaviSuccess();

    void onCalculateRouteSuccess();

    void onCalculateRouteFailure(int errorCode);

    void onGetNavigationText(String text);
}
