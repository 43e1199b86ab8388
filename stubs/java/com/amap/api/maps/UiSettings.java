// Stand-in for AMap's UiSettings: switches for the map's own controls; the stand-in draws none, so they are ignored.
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
