/*
 * Serializable holder for a city's settings: its name, number and message, plus the custom-bus
 * address and on/off flag. The constructor sets all five values, and each can be read or replaced
 * through its own getter and setter, which pass values through unchanged.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;

public class ServiceInfo implements Serializable{

    /**
     * Fixed at 1, so serialized copies stay readable as long as the fields keep the same shape.
     */
    public static final long serialVersionUID= 1L;

    private String cityName;
    private String cityNo;
    private String message;
    private String customBusIP; //查询定制班车的 ip地址
    private String customBusIsOpen; //是否打开定制班车

    /**
     * Takes all five values in field order. Nothing is checked, so any of them may be null.
     */
    public ServiceInfo(String cityName, String cityNo, String message, String customBusIP, String customBusIsOpen) {
        this.cityName = cityName;
        this.cityNo = cityNo;
        this.message = message;
        this.customBusIP = customBusIP;
        this.customBusIsOpen = customBusIsOpen;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityNo() {
        return cityNo;
    }

    public void setCityNo(String cityNo) {
        this.cityNo = cityNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCustomBusIP() {
        return customBusIP;
    }

    public void setCustomBusIP(String customBusIP) {
        this.customBusIP = customBusIP;
    }

    public String getCustomBusIsOpen() {
        return customBusIsOpen;
    }

    public void setCustomBusIsOpen(String customBusIsOpen) {
        this.customBusIsOpen = customBusIsOpen;
    }
}
