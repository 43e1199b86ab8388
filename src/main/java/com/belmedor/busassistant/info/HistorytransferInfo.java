/*
 * Plain record for one entry in the transfer search history. It holds the start and end names,
 * each endpoint's full details as JSON text, and the city it belongs to.
 */
package com.belmedor.busassistant.info;

/**
 * 换乘查询历史(FinalDb); 起终点信息为 TrafficInfo 的 JSON
 */
public class HistorytransferInfo {
    private int id;
    private String startStationName;
    private String endStationName;
    /**
     * The names are kept apart from the JSON details, so a history list can show them without
     * parsing. The details must be parsed back before use.
     */
    private String startStationInfo;
    private String endStationInfo;
    /**
     * City number that ties this entry to one city.
     */
    private String cityNo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getStartStationName() { return startStationName; }
    public void setStartStationName(String startStationName) { this.startStationName = startStationName; }
    public String getEndStationName() { return endStationName; }
    public void setEndStationName(String endStationName) { this.endStationName = endStationName; }
    public String getStartStationInfo() { return startStationInfo; }
    public void setStartStationInfo(String startStationInfo) { this.startStationInfo = startStationInfo; }
    public String getEndStationInfo() { return endStationInfo; }
    public void setEndStationInfo(String endStationInfo) { this.endStationInfo = endStationInfo; }
    public String getCityNo() { return cityNo; }
    public void setCityNo(String cityNo) { this.cityNo = cityNo; }
}
