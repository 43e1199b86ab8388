// Stand-in for AMap navigation view's listener: the view's exit button was tapped.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviCancel();
}
