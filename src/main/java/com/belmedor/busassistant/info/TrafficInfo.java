/*
 * Start or end point for a transfer search, stored by FinalDb through the private id and its
 * accessors and parsed by Gson through the same fields. Coordinates are boxed Doubles, so an unset
 * point has null lng and lat rather than zero.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;

/**
 * 换乘起终点(墨卡托坐标); 也是 FinalDb 实体和 Gson 模型
 */
public class TrafficInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    public String name;
    public String msg;
    public Double lng;
    public Double lat;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public Double getLng() { return lng; }
    public void setLng(Double lng) { this.lng = lng; }
    public Double getLat() { return lat; }
    public void setLat(Double lat) { this.lat = lat; }
}
