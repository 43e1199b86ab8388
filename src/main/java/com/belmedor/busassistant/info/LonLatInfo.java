/*
 * Serializable pair of boxed coordinates, longitude first; the two-argument constructor sets both,
 * while the no-argument constructor leaves them null.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;

/**
 * 经纬度(或墨卡托坐标), 经度在前
 */
public class LonLatInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public Double lng;
    public Double lat;

    public LonLatInfo() {
    }

    public LonLatInfo(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

    public Double getLng() { return lng; }
    public Double getLat() { return lat; }
}
