/*
 * Plain record for a get-on reminder. It holds a station on a line in one direction, a station
 * count, direction text, an active time window, the city and an on/off flag, plus a Handler used
 * only at run time.
 */
package com.belmedor.busassistant.info;

import android.os.Handler;

/**
 * 上车提醒(FinalDb); 时间段为 "HH:mm", handler 只在内存中(不入库)
 */
public class AlarmGetonInfo {
    private int id;
    private int labelNo;
    private String stationName;
    private String lineName;
    private String lineNo;
    private int stationCount;
    private String orientationInfo;
    /**
     * In the "HH:mm" form, e.g. "07:30", string order matches time order within one day.
     */
    private String startTime;
    private String endTime;
    private int isUpDown;
    private String cityNo;
    /**
     * This flag is a real boolean, unlike the text flag in the get-off record. Its getter is named
     * getAlarmSwitch, not isAlarmSwitch.
     */
    private boolean alarmSwitch;
    /**
     * transient keeps this field out of Java serialization and out of Gson's output by default.
     */
    private transient Handler handler;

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
    public int getStationCount() { return stationCount; }
    public void setStationCount(int stationCount) { this.stationCount = stationCount; }
    public String getOrientationInfo() { return orientationInfo; }
    public void setOrientationInfo(String orientationInfo) { this.orientationInfo = orientationInfo; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public int getIsUpDown() { return isUpDown; }
    public void setIsUpDown(int isUpDown) { this.isUpDown = isUpDown; }
    public String getCityNo() { return cityNo; }
    public void setCityNo(String cityNo) { this.cityNo = cityNo; }
    public boolean getAlarmSwitch() { return alarmSwitch; }
    public void setAlarmSwitch(boolean alarmSwitch) { this.alarmSwitch = alarmSwitch; }
    public Handler getHandler() { return handler; }
    public void setHandler(Handler handler) { this.handler = handler; }
}
