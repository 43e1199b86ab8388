// Stand-in for the app's bus server (a remote service): real-time answers computed from the timetable
// and the clock. Buses leave the first station every interval minutes within the service hours, run at
// a fixed speed and stand dwellSeconds in each station. The system property busserver.now ("HH:mm" or
// "HH:mm:ss") fixes the clock for tests.
package busserver;

import busserver.Transit.City;
import busserver.Transit.Line;
import busserver.Transit.Station;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class Live {
    private final Transit t;

    Live(Transit t) {
        this.t = t;
    }

    /** Seconds since midnight. */
    static int now() {
        String fixed = System.getProperty("busserver.now");
        if (fixed != null && fixed.length() > 0) return secs(fixed);
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    static int secs(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
    }

    static String hhmm(int secs) {
        return String.format("%02d:%02d", secs / 3600 % 24, secs / 60 % 60);
    }

    /** Seconds after departure at which a bus reaches each station. */
    double[] arrivals(List<Station> st) {
        double[] a = new double[st.size()];
        double v = t.speedKmh / 3.6;
        for (int i = 1; i < a.length; i++) a[i] = a[i - 1] + t.dwellSeconds + Transit.dist(st.get(i - 1), st.get(i)) / v;
        return a;
    }

    /** Planned departures (seconds since midnight) from the first station. */
    static List<Integer> departures(Line l, int dir) {
        String[] h = (dir == 0 ? l.up_time : l.down_time).split("-");
        List<Integer> r = new ArrayList<>();
        for (int s = secs(h[0]), end = secs(h[1]); s <= end; s += l.interval * 60) r.add(s);
        return r;
    }

    /** Buses running now: labelNo is the station a bus stands in (onStation 1) or has left last (0). */
    List<Map<String, Object>> buses(City c, Line l, int dir, int now) {
        List<Station> st = l.dirs.get(dir);
        double[] a = arrivals(st);
        int n = st.size();
        List<Map<String, Object>> r = new ArrayList<>();
        List<Integer> deps = departures(l, dir);
        for (int k = 0; k < deps.size(); k++) {
            double e = now - deps.get(k);
            if (e < 0 || e >= a[n - 1] + t.dwellSeconds) continue;
            int i = n - 1;
            while (a[i] > e) i--;
            int on = i == n - 1 || e < a[i] + t.dwellSeconds ? 1 : 0;
            double f = on == 1 ? 0 : (e - a[i] - t.dwellSeconds) / (a[i + 1] - a[i] - t.dwellSeconds);
            Station s = st.get(i), s2 = st.get(on == 1 ? i : i + 1);
            r.add(Transit.map("busNo", String.format("%s%s%d%02d", c.plate, l.lineNo, dir, k % 100), "labelNo", i + 1, "onStation", on,
                    "lat", s.lat + (s2.lat - s.lat) * f, "lng", s.lng + (s2.lng - s.lng) * f,
                    "fullRate", String.valueOf(1 + (k * 5 + i) % 7), "type", 0, "lineNo", l.lineNo));
        }
        return r;
    }

    /** Stations between the nearest approaching bus and station labelNo: 0 = in that station, -1 = none. */
    int away(City c, Line l, int dir, int labelNo, int now) {
        int best = -1;
        for (Map<String, Object> b : buses(c, l, dir, now)) {
            int label = (Integer) b.get("labelNo"), d = labelNo - label;
            if (d > 0 || d == 0 && (Integer) b.get("onStation") == 1) best = best < 0 ? d : Math.min(best, d);
        }
        return best;
    }

    /** Next planned departure as "HH:mm"; after the last one of the day, the first one. */
    static String plan(Line l, int dir, int now) {
        List<Integer> deps = departures(l, dir);
        for (int d : deps) if (d >= now) return hhmm(d);
        return hhmm(deps.get(0));
    }

    /** Road state per segment (labelNo = the station the segment leaves): 1 congested, 2 slow, 3 free. */
    static List<Map<String, Object>> roads(Line l, int dir, int now) {
        List<Map<String, Object>> r = new ArrayList<>();
        List<Integer> deps = departures(l, dir);
        boolean service = now >= deps.get(0) && now <= deps.get(deps.size() - 1);
        boolean rush = now >= 7 * 3600 && now < 9 * 3600 || now >= 17 * 3600 && now < 19 * 3600;
        for (int i = 1; i < l.dirs.get(dir).size(); i++) {
            int s = 1 + Math.floorMod(i * 7 + l.lineNo.hashCode() + now / 900, 3);
            if (!service) s = 3;
            else if (rush) s = Math.min(s, 2);
            else s = Math.max(s, 2);
            r.add(Transit.map("labelNo", String.valueOf(i), "speed", s));
        }
        return r;
    }
}
