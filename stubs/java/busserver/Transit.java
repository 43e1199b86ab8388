// Stand-in for the app's bus server (a remote service): the cities, stations, lines and detours it
// answers from, read from busserver/data.json on the class path, and the station and line queries.
package busserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Transit {
    static class Station { String name; double lng, lat; }
    static class Line {
        String lineNo, lineName, pay, up_time, down_time; int interval; boolean oneWay; List<String> up;
        transient List<List<Station>> dirs; // 0 = up, 1 = down (the up stations reversed)
    }
    static class Detour { String lineNo; int isUpDown, startLabelNo, endLabelNo; String message; }
    static class Image { int type, width, height; String path, color, shape; }
    static class City {
        String cityNo, cityName, message, dzgj_url, dzgj_status, plate;
        List<Station> stations; List<Line> lines; List<Detour> detours;

        Station station(String name) {
            for (Station s : stations) if (s.name.equals(name)) return s;
            throw new IllegalStateException("no station " + name);
        }

        Line line(String lineNo) {
            for (Line l : lines) if (l.lineNo.equals(lineNo)) return l;
            return null;
        }
    }

    double speedKmh; int dwellSeconds, signPoints;
    Map<String, String> update; List<Image> images; List<City> cities;

    static Transit load() {
        Transit t = new Gson().fromJson(new InputStreamReader(Transit.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8), Transit.class);
        for (City c : t.cities) {
            for (Line l : c.lines) {
                List<Station> up = new ArrayList<>();
                for (String n : l.up) up.add(c.station(n));
                List<Station> down = new ArrayList<>(up);
                Collections.reverse(down);
                l.dirs = Arrays.asList(up, down);
            }
        }
        return t;
    }

    /** The city of that number; the first (郑州市) when unknown or absent. */
    City city(String cityNo) {
        for (City c : cities) if (c.cityNo.equals(cityNo)) return c;
        return cities.get(0);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Great-circle distance in metres (haversine). */
    static double dist(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static double dist(Station a, Station b) {
        return dist(a.lng, a.lat, b.lng, b.lat);
    }

    List<Map<String, Object>> cityList() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (City c : cities) r.add(map("cityName", c.cityName, "cityNo", c.cityNo, "message", c.message, "dzgj_url", c.dzgj_url, "dzgj_status", c.dzgj_status));
        return r;
    }

    /** Stations within len metres of the point, nearest first. */
    static List<Station> near(City c, final double lng, final double lat, double len) {
        List<Station> r = new ArrayList<>();
        for (Station s : c.stations) if (dist(lng, lat, s.lng, s.lat) <= len) r.add(s);
        r.sort(Comparator.comparingDouble(s -> dist(lng, lat, s.lng, s.lat)));
        return r;
    }

    static List<Map<String, Object>> nearStations(City c, double lng, double lat, double len) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Station s : near(c, lng, lat, len)) r.add(map("stationName", s.name, "lng", s.lng, "lat", s.lat));
        return r;
    }

    /** Nearby stations, each with every line direction that stops there. */
    static List<Map<String, Object>> nearLines(City c, double lng, double lat, double len) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Station s : near(c, lng, lat, len)) {
            List<Map<String, Object>> lines = new ArrayList<>();
            for (Line l : c.lines) {
                for (int d = 0; d < (l.oneWay ? 1 : 2); d++) {
                    List<Station> st = l.dirs.get(d);
                    int i = st.indexOf(s);
                    if (i >= 0) lines.add(map("lineName", l.lineName, "lineNo", l.lineNo, "toAddress", st.get(st.size() - 1).name, "isUpDown", d, "labelNo", i + 1));
                }
            }
            r.add(map("stationName", s.name, "lng", s.lng, "lat", s.lat, "line", lines));
        }
        return r;
    }

    static List<Map<String, Object>> stationsLike(City c, String text) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (int i = 0; i < c.stations.size(); i++) {
            Station s = c.stations.get(i);
            if (text != null && s.name.contains(text)) r.add(map("stationName", s.name, "stationNo", String.format("%s%03d", c.cityNo, i + 1)));
        }
        return r;
    }

    /** Lines (each once) stopping at the station of that name; all lines when name is null. */
    static List<Map<String, Object>> lines(City c, String stationName) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Line l : c.lines) if (stationName == null || l.up.contains(stationName)) r.add(map("lineName", l.lineName, "lineNo", l.lineNo));
        return r;
    }

    static List<Map<String, Object>> stationList(List<Station> st) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (int i = 0; i < st.size(); i++) r.add(map("stationName", st.get(i).name, "labelNo", i + 1, "lng", st.get(i).lng, "lat", st.get(i).lat));
        return r;
    }

    static Map<String, Object> lineDetail(City c, String lineNo) {
        Line l = c.line(lineNo);
        if (l == null) return map();
        return map("isUpDown", 0, "lineNo", l.lineNo, "lineName", l.lineName, "up_pay", l.pay, "down_pay", l.pay, "up_time", l.up_time, "down_time", l.down_time,
                "upStations", stationList(l.dirs.get(0)), "downStations", l.oneWay ? null : stationList(l.dirs.get(1)));
    }

    static List<Map<String, Object>> lineStations(City c, String lineNo, int dir) {
        Line l = c.line(lineNo);
        return l == null ? new ArrayList<Map<String, Object>>() : stationList(l.dirs.get(dir));
    }

    static List<Detour> detours(City c, String lineNo, int dir) {
        List<Detour> r = new ArrayList<>();
        for (Detour d : c.detours) if (d.lineNo.equals(lineNo) && d.isUpDown == dir) r.add(d);
        return r;
    }
}
