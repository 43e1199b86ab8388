/*
 * Serializable record of one station: coordinates, label number, distance text and name. LineInfo
 * keeps a list of these for each direction.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;

public class LineStationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public double lng;
    public double lat;
    public int labelNo;
    public String distance;
    public String stationName;
}
