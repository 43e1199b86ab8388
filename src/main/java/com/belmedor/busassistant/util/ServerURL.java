package com.belmedor.busassistant.util;

/**
 * Request addresses of the bus server. The Java system property "busassistant.server" (a base such as
 * http://127.0.0.1:8765) replaces the host of every address, so the app can talk to a server on this machine.
 */
public class ServerURL {
    /** The host the code names; replaced by the "busassistant.server" setting when it is given. */
    public static final String HOST = host("http://cloud.transit-vendor.example:15873");
    private static final String API = HOST + "/gjx/api/";

    public static String url_Image_get = API + "image/get";
    public static String url_update = API + "app/update";
    public static String url_getCityList = API + "city/list";
    public static String url_getNearLine = API + "station/nearLine";
    public static String url_getNearStation = API + "station/near";
    public static String url_getStationLike = API + "station/like";
    public static String url_getLineInThisStation = API + "station/lines";
    public static String url_getAllLines = API + "line/all";
    public static String url_getLineAll = API + "line/detail";
    public static String url_lineOnly = API + "line/stations";
    public static String url_feedBack = API + "feedback/add";
    public static String url_login = API + "user/login";
    public static String url_register = API + "user/register";
    public static String url_sendCode = API + "user/sendCode";
    public static String url_getimage_code = API + "user/imageCode";
    public static String url_resetPwd = API + "user/resetPwd";
    public static String url_getUserInfo = API + "user/info";
    public static String url_updataUserInfo = API + "user/update";
    public static String url_updataUserIcon = API + "user/icon";
    public static String url_log_out = API + "user/logout";
    public static String url_getUserCityInfo = API + "user/cityInfo";
    public static String url_updataUserCityInfo = API + "user/updateCityInfo";
    public static String url_haveSign = API + "user/haveSign";
    public static String url_sign = API + "user/sign";
    // Set per city by CollectRms.changeUrl.
    public static String url_getBusWaiting = API + "bus/getBusLine";
    public static String url_queryRoadState = API + "station/speed";
    public static String url_getAway = API + "line/lineAway";
    public static String url_getPlan = API + "bus/getPlan";
    public static String url_waitBus = API + "bus/waitBus";
    public static String url_naoling = API + "bus/alert";

    /** The address with its scheme and host replaced by the "busassistant.server" setting, when that is set. */
    public static String host(String url) {
        String server = System.getProperty("busassistant.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
    }
}
