// Stand-in for the transfer analysis service the app calls (iServer-style solutions.json and path.json):
// plans over the server's own lines, direct or with one transfer at a shared station, boarding and
// leaving within walking distance of the start and end; none when walking is suggested. Points travel as
// spherical Web Mercator metres of GCJ-02 points (the app makes them from AMap): stations are turned from WGS-84.
package busserver;

import busserver.Transit.City;
import busserver.Transit.Line;
import busserver.Transit.Station;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Transfer {
    static final double WALK = 1000, WALK_SPEED = 1.2, SUGGEST_WALK = 500, M = 20037508.34;
    private final Live live;

    Transfer(Live live) {
        this.live = live;
    }

    static class Ride {
        final Line l; final int dir, from, to;

        Ride(Line l, int dir, int from, int to) {
            this.l = l; this.dir = dir; this.from = from; this.to = to;
        }

        List<Station> st() { return l.dirs.get(dir); }
        String id() { return l.lineNo + "_" + dir; }
        String name() { return l.lineName + "#" + dir + "#" + st().get(st().size() - 1).name; }
    }

    static double[] lonLat(JsonObject p) {
        double x = p.get("x").getAsDouble(), y = p.get("y").getAsDouble();
        return new double[]{x / M * 180, Math.toDegrees(2 * Math.atan(Math.exp(y / M * Math.PI)) - Math.PI / 2)};
    }

    static Map<String, Object> xy(double[] p) {
        return Transit.map("x", p[0] * M / 180, "y", Math.log(Math.tan((90 + p[1]) * Math.PI / 360)) / (Math.PI / 180) * M / 180);
    }

    /** The station's point in GCJ-02 {lng, lat}. */
    static double[] at(Station s) {
        LatLng g = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(s.lat, s.lng)).convert();
        return new double[]{g.longitude, g.latitude};
    }

    static double[][] points(String json) {
        JsonArray a = new Gson().fromJson(json, JsonArray.class);
        return new double[][]{lonLat(a.get(0).getAsJsonObject()), lonLat(a.get(1).getAsJsonObject())};
    }

    static double walk(double[] p, Station s) {
        double[] g = at(s);
        return Transit.dist(p[0], p[1], g[0], g[1]);
    }

    double cost(String tactic, double[] start, double[] end, List<Ride> rides) {
        double walk = walk(start, rides.get(0).st().get(rides.get(0).from)) + walk(end, rides.get(rides.size() - 1).st().get(rides.get(rides.size() - 1).to));
        double time = walk / WALK_SPEED, ride = 0;
        for (Ride r : rides) {
            double[] a = live.arrivals(r.st());
            time += a[r.to] - a[r.from] + r.l.interval * 30;
            for (int i = r.from; i < r.to; i++) ride += Transit.dist(r.st().get(i), r.st().get(i + 1));
        }
        if ("LESS_TRANSFER".equals(tactic)) return rides.size() * 1e6 + time;
        if ("LESS_WALK".equals(tactic)) return walk * 100 + time;
        if ("MIN_DISTANCE".equals(tactic)) return walk + ride;
        return time;
    }

    /** Keeps the cheapest plan per sequence of line directions, when it ends within walking distance. */
    void consider(Map<String, Object[]> best, String tactic, double[] start, double[] end, Ride... rides) {
        Ride last = rides[rides.length - 1];
        if (walk(end, last.st().get(last.to)) > WALK) return;
        List<Ride> list = Arrays.asList(rides);
        double c = cost(tactic, start, end, list);
        String key = rides.length == 1 ? last.id() : rides[0].id() + "," + last.id();
        if (!best.containsKey(key) || (Double) best.get(key)[0] > c) best.put(key, new Object[]{c, list});
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> solutions(City c, Map<String, String> q) {
        double[][] p = points(q.get("points"));
        String tactic = q.get("transferTactic");
        int count = q.containsKey("solutionCount") ? Integer.parseInt(q.get("solutionCount")) : 5;
        Map<String, Object[]> best = new HashMap<>();
        for (Line l1 : c.lines) for (int d1 = 0; d1 < 2; d1++) {
            List<Station> s1 = l1.dirs.get(d1);
            for (int i = 0; i < s1.size(); i++) {
                if (walk(p[0], s1.get(i)) > WALK) continue;
                for (int k = i + 1; k < s1.size(); k++) {
                    consider(best, tactic, p[0], p[1], new Ride(l1, d1, i, k));
                    // a transfer only where the end is beyond walking distance
                    for (Line l2 : c.lines) for (int d2 = 0; l2 != l1 && d2 < 2 && walk(p[1], s1.get(k)) > WALK; d2++) {
                        List<Station> s2 = l2.dirs.get(d2);
                        for (int m = s2.indexOf(s1.get(k)), j = m + 1; m >= 0 && j < s2.size(); j++)
                            consider(best, tactic, p[0], p[1], new Ride(l1, d1, i, k), new Ride(l2, d2, m, j));
                    }
                }
            }
        }
        List<Object[]> plans = new ArrayList<>(best.values());
        plans.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> items = new ArrayList<>();
        boolean suggestWalking = Transit.dist(p[0][0], p[0][1], p[1][0], p[1][1]) <= SUGGEST_WALK;
        for (Object[] plan : plans.subList(0, suggestWalking ? 0 : Math.min(count, plans.size()))) {
            List<Object> lines = new ArrayList<>();
            for (Ride r : (List<Ride>) plan[1]) {
                lines.add(Transit.map("lineItems", Arrays.asList(Transit.map("lineID", r.id(), "lineName", r.name(), "startStopIndex", r.from, "endStopIndex", r.to))));
            }
            items.add(Transit.map("linesItems", lines));
        }
        return Transit.map("suggestWalking", suggestWalking, "solutionItems", items);
    }

    static Map<String, Object> walkItem(String from, double[] a, String to, double[] b) {
        return Transit.map("startStopName", from, "endStopName", to, "startIndex", -1, "endIndex", -1, "passStopCount", 0, "isWalking", true,
                "startPosition", xy(a), "endPosition", xy(b), "distance", Math.round(Transit.dist(a[0], a[1], b[0], b[1]) * 10) / 10.0,
                "route", Transit.map("points", Arrays.asList(xy(a), xy(b))));
    }

    /** The segments (walks and rides) of the plan given by transferLines. */
    Map<String, Object> path(City c, Map<String, String> q) {
        double[][] p = points(q.get("points"));
        List<Object> items = new ArrayList<>();
        double[] cur = p[0];
        String curName = "起点";
        JsonArray lines = q.containsKey("transferLines") ? new Gson().fromJson(q.get("transferLines"), JsonArray.class) : new JsonArray();
        for (JsonElement e : lines) {
            JsonObject o = e.getAsJsonObject();
            String[] id = o.get("lineID").getAsString().split("_");
            Ride r = new Ride(c.line(id[0]), Integer.parseInt(id[1]), o.get("startStopIndex").getAsInt(), o.get("endStopIndex").getAsInt());
            Station a = r.st().get(r.from), b = r.st().get(r.to);
            if (items.isEmpty() || !curName.equals(a.name)) items.add(walkItem(curName, cur, a.name, at(a)));
            List<Object> route = new ArrayList<>();
            for (int i = r.from; i <= r.to; i++) route.add(xy(at(r.st().get(i))));
            items.add(Transit.map("startStopName", a.name, "endStopName", b.name, "startIndex", r.from, "endIndex", r.to, "passStopCount", r.to - r.from + 1,
                    "isWalking", false, "startPosition", route.get(0), "endPosition", route.get(route.size() - 1), "lineName", r.name(), "lineType", 0,
                    "route", Transit.map("points", route)));
            cur = at(b);
            curName = b.name;
        }
        items.add(walkItem(curName, cur, "终点", p[1]));
        return Transit.map("items", items);
    }
}
