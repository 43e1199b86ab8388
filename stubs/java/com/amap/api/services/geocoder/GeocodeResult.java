// Stand-in for AMap's forward geocoding result: the project only names it in its listener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
