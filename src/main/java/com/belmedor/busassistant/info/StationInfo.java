/*
 * Read-only nearby station with name and WGS-84 coordinates; Gson fills the fields, since there
 * are no setters.
 */
package com.belmedor.busassistant.info;

/**
 * 附近站点(Gson, WGS-84)
 */
public class StationInfo {
    private String stationName;
    private double lng;
    private double lat;

    public String getStationName() { return stationName; }
    public double getLng() { return lng; }
    public double getLat() { return lat; }
}
