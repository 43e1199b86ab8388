// Stand-in for AMap's location result: the platform fix in GCJ-02, an error code (0 = fix) with its
// text, and address parts taken from the nearest place of the place list.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.Places;

public class AMapLocation extends Location {
    /** Location type of a satellite fix. */
    public static final int LOCATION_TYPE_GPS = 1;

    private int errorCode;
    private String errorInfo = "success";
    private Places.Place place;

    AMapLocation(Location fix, double gcjLat, double gcjLng, Places.Place place) {
        super(fix);
        setLatitude(gcjLat);
        setLongitude(gcjLng);
        this.place = place;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * Every successful fix reports the satellite type in this stub, while AMap also reports
     * network and other location types.
     */
    public int getLocationType() {
        return errorCode == 0 ? LOCATION_TYPE_GPS : 0;
    }

    public String getAddress() {
        return place == null ? "" : place.province + place.address();
    }

    public String getCountry() {
        return place == null ? "" : "中国";
    }

    public String getProvince() {
        return place == null ? "" : place.province;
    }

    public String getCity() {
        return place == null ? "" : place.city;
    }

    public String getDistrict() {
        return place == null ? "" : place.district;
    }

    /**
     * Always empty in this stub, unlike AMap, which fills in the street when an address is
     * requested.
     */
    public String getStreet() {
        return "";
    }

    public String getStreetNum() {
        return "";
    }

    public String getCityCode() {
        return place == null ? "" : place.citycode;
    }

    public String getAdCode() {
        return place == null ? "" : place.adcode;
    }

    public String getAoiName() {
        return place == null ? "" : place.name;
    }
}
