/*
 * Serializable record of a line with start and end stop indices, kept in lists by SolutionItems.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;

public class LineItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String lineID;
	public String lineName;
	public int startStopIndex;
	public int endStopIndex;
}
