/*
 * Plain record for a get-off reminder, with getters and setters only. It holds a station on a line
 * in one direction, that station's coordinates, a distance, the city and an on/off flag.
 */
package com.belmedor.busassistant.info;

/**
 * 下车提醒(FinalDb); alarmSwitch 为文本 "true"/"false"
 */
public class AlarmGetoffInfo {
    /**
     * Row identifier in the local table.
     */
    private int id;
    private int labelNo;
    private String stationName;
    private String lineName;
    private String lineNo;
    /**
     * Latitude and longitude are stored as text, so they must be parsed before any arithmetic.
     */
    private String lat;
    private String lng;
    private int distance;
    private int isUpDown;
    private String cityNo;
    /**
     * This flag is text, not boolean. Compare it with "true" using equals; a null value reads as
     * off that way.
     */
    private String alarmSwitch;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getLabelNo() { return labelNo; }
    public void setLabelNo(int labelNo) { this.labelNo = labelNo; }
    public String getStationName() { return stationName; }
    public void setStationName(String stationName) { this.stationName = stationName; }
    public String getLineName() { return lineName; }
    public void setLineName(String lineName) { this.lineName = lineName; }
    public String getLineNo() { return lineNo; }
    public void setLineNo(String lineNo) { this.lineNo = lineNo; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getIsUpDown() { return isUpDown; }
    public void setIsUpDown(int isUpDown) { this.isUpDown = isUpDown; }
    public String getCityNo() { return cityNo; }
    public void setCityNo(String cityNo) { this.cityNo = cityNo; }
    public String getAlarmSwitch() { return alarmSwitch; }
    public void setAlarmSwitch(String alarmSwitch) { this.alarmSwitch = alarmSwitch; }
}
