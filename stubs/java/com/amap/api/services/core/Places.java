// Stand-in for AMap's place data behind its web services: the small place list amap/places.json
// (GCJ-02 points) that the search and location stand-ins answer from.
package com.amap.api.services.core;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AMap's searches report failures through the listener's rCode. Here, a missing or unreadable
 * place list makes all() throw IllegalStateException on first use instead, and once parsed, the
 * list is cached and shared by every caller.
 */
public final class Places {
    /** Farther than this from every place, a point has no address. */
    private static final float MAX_METERS = 30000;
    private static List<Place> all;

    public static final class Place {
        public String name, district, adcode, city, cityAdcode, citycode, province;
        public double lat, lng;

        public String address() {
            return city + district + name;
        }
    }

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (all == null) {
            all = new ArrayList<Place>();
            try (InputStream in = Places.class.getClassLoader().getResourceAsStream("amap/places.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                JSONArray cities = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject c = cities.getJSONObject(i);
                    JSONArray ps = c.getJSONArray("places");
                    for (int j = 0; j < ps.length(); j++) {
                        JSONObject o = ps.getJSONObject(j);
                        Place p = new Place();
                        p.name = o.getString("name");
                        p.district = o.getString("district");
                        p.adcode = o.getString("adcode");
                        p.lat = o.getDouble("lat");
                        p.lng = o.getDouble("lng");
                        p.city = c.getString("city");
                        p.cityAdcode = c.getString("adcode");
                        p.citycode = c.getString("citycode");
                        p.province = c.getString("province");
                        all.add(p);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("amap/places.json unreadable", e);
            }
        }
        return all;
    }

    /** The place nearest to the GCJ-02 point, or null when none lies within MAX_METERS. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        float bestMeters = MAX_METERS;
        float[] d = new float[1];
        for (Place p : all()) {
            Location.distanceBetween(lat, lng, p.lat, p.lng, d);
            if (d[0] <= bestMeters) {
                bestMeters = d[0];
                best = p;
            }
        }
        return best;
    }
}
