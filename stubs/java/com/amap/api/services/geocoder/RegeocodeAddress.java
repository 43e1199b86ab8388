// Stand-in for AMap's reverse geocoded address, made from the nearest place of the place list
// (all parts empty when no place is near).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.Places;

public class RegeocodeAddress {
    private final String city;
    private final String adCode;
    private final String formatAddress;

    public RegeocodeAddress(Places.Place place) {
        city = place == null ? "" : place.city;
        adCode = place == null ? "" : place.adcode;
        formatAddress = place == null ? "" : place.address();
    }

    public String getCity() {
        return city;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
