/*
 * Holds shared globals: a download address, mutable screen dimensions starting at zero, and a
 * broadcast action string.
 */
package com.belmedor.busassistant.util;

public class Constants {
	public static final String DOWN_URL = "http://app.transit-vendor.example:10571/WifiMobileLbs/index/downloadApp/";
	public static  int screenwidth=0;//窗款
	public static  int screenhight=0;//高度
	public static String locationBroadcast = "broadcast_locationbroadcast";
}
