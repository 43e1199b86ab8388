/*
 * Holds one bus's live position and status as public fields, Serializable, with the full rate kept
 * as text.
 */
package com.belmedor.busassistant.info;

import android.text.TextUtils;

import java.io.Serializable;

public class BusState implements Serializable {

    private static final long serialVersionUID = 1L;
    public int labelNo;
    public int type;
    public int onStation;
    public String busNo;
    public double lng;
    public double lat;
    public String lineNo;
    private String fullRate;
    
	public void setFullRate(String fullRate) {
		this.fullRate = fullRate;
	}
	
	/**
	 * Returns 0 for null, empty or the literal text "null"; "85" gives 85, while other non-numeric
	 * text makes Integer.parseInt throw NumberFormatException.
	 */
	public int getFullRate(){
		return TextUtils.isEmpty(fullRate) || "null".equals(fullRate) ? 0 : Integer.parseInt(fullRate);
	}
	
}
