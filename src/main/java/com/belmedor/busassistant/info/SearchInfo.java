/*
 * Record for a search result or history entry: type selects line or station, name is the shown
 * text, value carries the line number for lines, and cityNo ties the entry to one city.
 */
package com.belmedor.busassistant.info;

/**
 * 搜索结果/历史(FinalDb): type 0 = 线路(value 为 lineNo), 1 = 站点
 */
public class SearchInfo {
    private int id;
    private int type;
    private String name;
    private String value;
    private String cityNo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getCityNo() { return cityNo; }
    public void setCityNo(String cityNo) { this.cityNo = cityNo; }
}
