// Stand-in for AMap navigation's navigation types given to AMapNavi.startNavi.
package com.amap.api.navi.enums;

public final class NaviType {
    public static final int GPS = 1;

    private NaviType() {
    }
}
