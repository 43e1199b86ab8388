/*
 * Describes a bus line: fares and times for each direction, the station list for each direction,
 * and a helper that formats a fare string.
 */
package com.belmedor.busassistant.info;

import com.belmedor.busassistant.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class LineInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public Integer isUpDown;
	public String lineNo;
	public String lineName;
	public String up_pay;
	public String down_pay;
	public String up_time;
	public String down_time;
	public ArrayList<LineStationInfo> upStations;
	public ArrayList<LineStationInfo> downStations;
	
	/**
	 * Adds the 票价 prefix and the 元 suffix only when missing: "2" becomes "票价2元", and "票价2元" comes
	 * back unchanged. Input that StringUtils.isEmpty accepts gives "".
	 */
	public String getPriceString(String price){
		if(StringUtils.isEmpty(price)){
			return "";
		}
		if(!price.contains("票价")){
			price = "票价" + price;
		}
		if(!price.contains("元")){
			price = price + "元";
		}
		return price;
	}
}
