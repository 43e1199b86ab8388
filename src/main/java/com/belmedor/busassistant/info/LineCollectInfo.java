/*
 * Plain record for one saved line: its name, number, direction flag and end station, tagged with
 * its city.
 */
package com.belmedor.busassistant.info;

/**
 * 收藏线路(FinalDb)
 */
public class LineCollectInfo {
    private int id;
    private String lineName;
    private String lineNo;
    /**
     * Direction flag. LineCollectActivity passes it unchanged to the bus waiting screen as
     * "isUpDown".
     */
    private int isUpDown;
    private String endStation;
    /**
     * LineCollectActivity compares this with the selected city's number when it builds its list,
     * so lines from other cities stay hidden.
     */
    private String cityNo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getLineName() { return lineName; }
    public void setLineName(String lineName) { this.lineName = lineName; }
    public String getLineNo() { return lineNo; }
    public void setLineNo(String lineNo) { this.lineNo = lineNo; }
    public int getIsUpDown() { return isUpDown; }
    public void setIsUpDown(int isUpDown) { this.isUpDown = isUpDown; }
    public String getEndStation() { return endStation; }
    public void setEndStation(String endStation) { this.endStation = endStation; }
    public String getCityNo() { return cityNo; }
    public void setCityNo(String cityNo) { this.cityNo = cityNo; }
}
