/*
 * Static wrapper around the AMap location client. startLoction builds, at most once, the client, a
 * default option (high accuracy, with address, 10 s interval) and a listener, then starts the
 * client if it is not running. Each successful fix updates the public GCJ-02 and WGS-84 points and
 * the district name, and sends locationBroadcast both locally and system-wide. The first fix also
 * saves the position and sends a broadcast for the home fragment. Until a fix arrives, readers see
 * the fixed default coordinates and district. getDistance is a separate haversine helper.
 */
package com.belmedor.busassistant.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.info.LonLatInfo;

import java.math.BigDecimal;
import java.util.Map;

public class LocationUtil {
    private static AMapLocationClient mLocationClient;
    private static AMapLocationClientOption option;
    private static AMapLocationListener locationListener;
    private static boolean isStarted;
    private static Context locationContext;
    /**
     * Set true on the first successful fix; nothing in this class resets it.
     */
    public static boolean isLocation;
    public static LonLatInfo geoPointGCJ02 = new LonLatInfo(113.6548802282204, 34.7646717478449);
    public static LonLatInfo geoPointWgs84 = new LonLatInfo(113.6548802282204, 34.7646717478449);
    public static String districtName = "金水区";
    /**
     * Static and not reset by disposeLoction, so after a dispose and restart the first-fix work
     * does not run again.
     */
    private static boolean isFirstLocate = true;//是否是首次定位

    private LocationUtil() {
    }

    public static AMapLocationClient getLocationClient() {
        return mLocationClient;
    }

    /**
     * Returns a new option on each call; startLoction keeps the first one in the static option
     * field.
     */
    public static AMapLocationClientOption initDefLocationClientOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving低功耗模式，Device_Sensors仅设备模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        option.setNeedAddress(true);
        //设置定位间隔,单位毫秒,默认为2000ms，最低1000ms。
        option.setInterval(10000);
        return option;
    }

    /**
     * Stopping keeps the client, so a later startLoction reuses it.
     */
    public static void stopLoction() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stopLocation();
            isStarted = false;
        }
    }

    /**
     * Destroys and nulls the client so the next startLoction builds a new one with the context
     * then given.
     */
    public static void disposeLoction(){
        // A stopped client is released too.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
            isStarted = false;
        }
    }

    public static void startLoction(Context context) {
        // The listener sends its broadcasts through this context, so a later call replaces it even
        // though an existing client keeps its original context.
        locationContext = context;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(locationContext);
        }

        if (LocationUtil.option == null) {
            LocationUtil.option = initDefLocationClientOption();
        }
        if (locationListener == null) {
            locationListener = new MyAMapLocationListener();
        }
        // Option and listener are applied again on every call, even when the client already
        // exists.
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(locationListener);
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            mLocationClient.startLocation();
            isStarted = true;
        }
    }

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * 计算两点之间的距离
     */
    public static double getDistance(double x1, double y1, double x2, double y2) {
        //地球半径（米）
        double r = 6378137;
        // Haversine on a sphere with radius 6378137 m; x and y are the sines of half the latitude
        // and longitude differences, with inputs in degrees (x = longitude, y = latitude).
        double lat1 = (y1 * Math.PI) / 180.0;
        double lat2 = (y2 * Math.PI) / 180.0;
        double x = Math.sin((lat1 - lat2) / 2);
        double y = Math.sin(((x1 - x2) * Math.PI) / 180 / 2);
        // Example: two points 0.001° apart in latitude at the same longitude give x ≈ 8.7266e-6,
        // and 2 × 6378137 × 8.7266e-6 ≈ 111.32 m.
        double distance = 2 * r * Math.asin(Math.sqrt(x * x + Math.cos(lat1) * Math.cos(lat2) * y * y));
        //四舍五入
        BigDecimal b = new BigDecimal(distance);
        // Rounded half-up to 2 decimal places, i.e. to the centimetre.
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    static class MyAMapLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            if (amapLocation == null) {
                return;
            }

            // Error code 0 means success; on any other code the previous points and district are
            // kept.
            if (amapLocation.getErrorCode() == 0) {

                isLocation = true;
                geoPointGCJ02 = new LonLatInfo(amapLocation.getLongitude(), amapLocation.getLatitude());
                // gcj2wgs returns a map keyed "lon" and "lat", which feeds both the WGS-84 point
                // here and the first-fix save below.
                Map<String, Double> wgs = WGSTOGCJ02.gcj2wgs(amapLocation.getLongitude(), amapLocation.getLatitude());

                geoPointWgs84 = new LonLatInfo(wgs.get("lon"), wgs.get("lat"));

                LocalBroadcastManager.getInstance(locationContext).sendBroadcast(new Intent(Constants.locationBroadcast));

                // An empty district keeps the last known name instead of clearing it.
                if (!TextUtils.isEmpty(amapLocation.getDistrict())) {
                    districtName = amapLocation.getDistrict();
                }
                Log.i("MSG", "定位位置:" + amapLocation.getLongitude() + "---" + amapLocation.getLatitude() + " / " + districtName);
                // Sends the same action system-wide as well, after the local broadcast above.
                locationContext.sendBroadcast(new Intent(Constants.locationBroadcast));

                //定位成功回调信息，设置相关消息
                String t = "getLocationType:\t" + amapLocation.getLocationType() + "\n";

                String t1 = "getLatitude:\t" + amapLocation.getLatitude() + "\n";
                String t2 = "getLongitude:\t" + amapLocation.getLongitude() + "\n";
                String t3 = "getAccuracy:\t" + amapLocation.getAccuracy() + "\n";
                String t4 = "getAddress:\t" + amapLocation.getAddress() + "\n";
                String t5 = "getCountry:\t" + amapLocation.getCountry() + "\n";
                String t6 = "getProvince:\t" + amapLocation.getProvince() + "\n";
                String t7 = "getCity:\t" + amapLocation.getCity() + "\n";
                String t8 = "getDistrict:\t" + amapLocation.getDistrict() + "\n";
                String t9 = "getStreet:\t" + amapLocation.getStreet() + "\n";
                String t10 = "getStreetNum:\t" + amapLocation.getStreetNum() + "\n";
                String t11 = "getCityCode:\t" + amapLocation.getCityCode() + "\n";
                String t12 = "getAdCode:\t" + amapLocation.getAdCode() + "\n";
                String t13 = "getAoiName:\t" + amapLocation.getAoiName() + "\n";

                AppContext.printLog("定位信息:" + t+t1+t2+t3+t4+t5+t6+t7+t8+t9+t10+t11+t12+t13+"\n");

                if (isFirstLocate){
                    isFirstLocate = false;
                    // The first fix stores WGS-84 coordinates, not the GCJ-02 ones.
                    StatisticsUtils.saveUserPosition(locationContext, wgs.get("lon"), wgs.get("lat"));
                    LocalBroadcastManager.getInstance(locationContext).sendBroadcast(new Intent("com.belmedor.busassistant.fragment.HomeFragment"));
                    AppContext.printLog("发送首次定位信息" );
                }

            } else {
                AppContext.printLog("高德定位 Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }
}
