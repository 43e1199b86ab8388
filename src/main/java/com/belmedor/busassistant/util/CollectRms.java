/*
 * Keeps strings and booleans in one private preferences file, and each write is committed at once.
 * On top of that it stores the selected city as Gson JSON under "selectcity". Reading or saving
 * the city also rewrites six static endpoint fields in ServerURL, picking one of two host groups
 * by that city. So getSelectCity changes global request targets and may write back to the store.
 */
package com.belmedor.busassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.belmedor.busassistant.info.ServiceInfo;

public class CollectRms {
    private Context context;
    /**
     * Every method uses this one file, so keys from all callers share a namespace and clearData
     * erases them all.
     */
    private String prefsName = "wifMobileLbs";

    public CollectRms(Context pContext) {
        this.context = pContext;
    }

    public String loadData(String key) {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        // Returns null when the key was never saved or was removed.
        return localSharedPreferences.getString(key, null);
    }

    public void saveData(String key, String data) {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        // Within one editor the put takes effect anyway, so the key ends up holding data; commit
        // blocks until the write is done.
        editor.remove(key);
        editor.putString(key, data);
        editor.commit();
    }

    public void removeData(String key) {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The Boolean is unboxed, so a null defaultValue throws.
     */
    public boolean loadConfigData(String key, Boolean defaultValue) {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        return localSharedPreferences.getBoolean(key, defaultValue);
    }

    public void saveConfigData(String key, Boolean data) {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.remove(key);
        // A null data value throws on unboxing.
        editor.putBoolean(key, data);
        editor.commit();
    }

    /**
     * 清空用户的缓存数据
     */
    public void clearData() {
        SharedPreferences localSharedPreferences = this.context
                .getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Precondition: a city must have been saved first; with no stored JSON Gson returns null and
     * the next line throws.
     */
    public ServiceInfo getSelectCity() {
        String data = loadData("selectcity");
        Gson gson = new Gson();
        ServiceInfo selectCity = gson.fromJson(data, ServiceInfo.class);
        // An older record with no flag gets "0" and is saved back through setSelectCity.
        if (StringUtils.isEmpty(selectCity.getCustomBusIsOpen())) {
            selectCity.setCustomBusIsOpen("0");
            setSelectCity(selectCity);
        }
        // Each read resets the endpoints, so after a restart the globals follow the stored city.
        changeUrl(selectCity);
        return selectCity;
    }

    public void setSelectCity(ServiceInfo selectCity) {
        // The endpoints switch before the city is persisted.
        changeUrl(selectCity);
        Gson gson = new Gson();
        String json = gson.toJson(selectCity);
        saveData("selectcity", json);
    }

    private void changeUrl(ServiceInfo selectCity) {
        // If the city number matches, the name is never read; otherwise a null name throws.
        // Example: number "410100" selects the first group whatever the name is.
        if ("410100".equals(selectCity.getCityNo()) || selectCity.getCityName().contains("郑州市")) {
            ServerURL.url_getBusWaiting = ServerURL.host("https://city-transit.example/gjx/api/bus/getBusLine");
            ServerURL.url_queryRoadState = ServerURL.host("https://city-transit.example/gjx/api/station/speed");
            ServerURL.url_getAway = ServerURL.host("https://city-transit.example/gjx/api/line/lineAway");
            ServerURL.url_getPlan = ServerURL.host("https://city-transit.example/gjx/api/bus/getPlan");
            ServerURL.url_waitBus = ServerURL.host("https://city-transit.example/gjx/api/bus/waitBus");
            ServerURL.url_naoling = ServerURL.host("https://city-transit.example/gjx/api/bus/alert");
        } else {
            ServerURL.url_getBusWaiting = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/bus/getBusLine");
            ServerURL.url_queryRoadState = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/station/speed");
            ServerURL.url_getAway = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/line/lineAway");
            ServerURL.url_getPlan = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/bus/getPlan");
            ServerURL.url_waitBus = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/bus/waitBus");
            ServerURL.url_naoling = ServerURL.host("http://cloud.transit-vendor.example:15873/gjx/api/bus/alert");
        }
    }
}
