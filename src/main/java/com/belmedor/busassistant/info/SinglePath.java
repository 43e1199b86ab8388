/*
 * Serializable description of one leg of a route. It holds the line and stop names, start and end
 * points, stop indices, direction, a walking flag and the points between the ends.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SinglePath implements Serializable {

	private static final long serialVersionUID = 1L;

	public String lineID;
	
	public String lineName;
	
	public String startStopName;
	
	public String endStopName;
	
	public String endStation;
	
	public String msg;
	
	public int lineType;
	
	/**
	 * The point fields start out as new objects, so callers can fill them without creating them
	 * first.
	 */
	public LonLatInfo startPoint = new LonLatInfo();
	
	public LonLatInfo endPoint = new LonLatInfo();
	
	public int startIndex;
	
	public int endIndex;
	
	public Boolean isWalking;
	
	public int isUpDown;
	
	public List<LonLatInfo> points = new ArrayList<LonLatInfo>();
	
	public int passStopCount;//经过站数
	
	public int waitingIndex;
}
