/*
 * Serializable route option holding a title, its lines and its path legs. Both lists start empty,
 * not null.
 */
package com.belmedor.busassistant.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SolutionItems implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<LineItem> lineItems = new ArrayList<LineItem>();
	
	public List<SinglePath> paths = new ArrayList<SinglePath>();
	
	public String title;
}
