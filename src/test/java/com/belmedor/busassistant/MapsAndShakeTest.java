/*
 * Robolectric tests of the line map (MapBuswaitActivity), the nearby-stations map
 * (AroundStationMapActivity) and shake announcements from the line screen. Helpers set a location
 * fix and wait for LocationUtil to take it, open a line and wait for its list, and wait half a
 * second after each new screen. Map checks read AMap's markers, camera and polylines and drive the
 * MapView by taps and drags; shake checks register an accelerometer, send a rest reading and a
 * hard one, and read what was last logged under the "TTS" tag. The alarm station is chosen by
 * tapping a row's alarm icon before shaking.
 */
package com.belmedor.busassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.belmedor.busassistant.activity.AroundStationMapActivity;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.MapBuswaitActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.info.LineCollectInfo;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.LocationUtil;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/** The line map, the nearby stations map and shake to announce. */
public class MapsAndShakeTest extends AppTest {
    @Test
    public void lineMapDrawsTheLineWithItsBusesAndFollowsStripAndButtons() {
        main("113.66,34.76");
        BusWaitActivity line = line("2");
        line.findViewById(R.id.btn_map).performClick();
        MapBuswaitActivity m = next(line, MapBuswaitActivity.class);
        AMap map = ((MapView) m.findViewById(R.id.mapview)).getMap();
        List<String> stations = Arrays.asList("郑州火车站", "德化街", "二七广场", "人民公园", "金水路医学院", "黄河路", "东风路");
        // One marker title per station, and a polyline with one point per station.
        assertEquals(new HashSet<String>(stations), titles(map));
        assertEquals(7, map.getPolylines().get(0).getPoints().size());
        // own position, a bubble and a name label per station, then the buses
        assertTrue(AppDriver.until(() -> map.getMapScreenMarkers().size() > 15));
        int shown = map.getMapScreenMarkers().size();
        // The map opens at zoom 16 centred on 人民公园, the station closest to the fix.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertNear(marker(map, "人民公园").getPosition(), map.getCameraPosition().target);
        List<Marker> before = map.getMapScreenMarkers();
        // Longer than one 15 s poll: the count stays the same while the bus markers are replaced.
        AppDriver.pass(16000);
        assertEquals(shown, map.getMapScreenMarkers().size());
        assertFalse(map.getMapScreenMarkers().containsAll(before)); // the buses were drawn anew

        MapView view = m.findViewById(R.id.mapview);
        View icon = icon(view, "人民公园");
        icon.performClick(); // no marker listener: the map shows the title above the marker
        AppDriver.pass(100);
        View title = AppDriver.find(view, "人民公园");
        assertTrue(title.isShown());
        // The title bubble sits right on top of its icon.
        assertEquals(icon.getTop(), title.getBottom());
        // A drag of 0 is a plain tap on the map, which closes the open title.
        drag(view, 0);
        assertFalse(title.isShown());

        // Tapping a name in the station strip adds one marker and centres on that station at zoom
        // 15.
        AppDriver.click(m.getWindow().getDecorView(), "黄河路");
        assertEquals(shown + 1, map.getMapScreenMarkers().size());
        assertNear(marker(map, "黄河路").getPosition(), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        m.findViewById(R.id.btn_zoomin).performClick();
        AppDriver.pass(100);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        m.findViewById(R.id.location).performClick();
        AppDriver.pass(100);
        assertNear(new LatLng(LocationUtil.geoPointGCJ02.lat, LocationUtil.geoPointGCJ02.lng), map.getCameraPosition().target);
        m.findViewById(R.id.btn_change).performClick();
        assertEquals("东风路→郑州火车站", ((TextView) m.findViewById(R.id.tv_orientation)).getText().toString());
        // After switching direction the map is redrawn back to the same marker count.
        assertTrue(AppDriver.until(() -> map.getMapScreenMarkers().size() == shown));
    }

    @Test
    public void lineMapOpensBeforeAFixAndKeepsOnePollThroughDirectionSwitches() {
        main("113.66,34.76");
        BusWaitActivity line = line("2");
        // Clearing the GCJ-02 point opens the map as though no fix had come yet.
        LocationUtil.geoPointGCJ02 = null;
        line.findViewById(R.id.btn_map).performClick();
        MapBuswaitActivity m = next(line, MapBuswaitActivity.class);
        String poll = MapBuswaitActivity.class.getName();
        assertTrue(AppDriver.until(() -> AppDriver.pending(poll) == 1));
        // Two switches in a row still leave a single pending poll, so each switch replaces the
        // poll rather than adding one.
        m.findViewById(R.id.btn_change).performClick();
        m.findViewById(R.id.btn_change).performClick();
        AppDriver.pass(2000);
        assertEquals(1, AppDriver.pending(poll));
    }

    @Test
    public void nearbyMapShowsStationsAroundTheCentreAndFollowsTheMap() {
        MainActivity main = main("113.66,34.76");
        main.findViewById(R.id.home_map).performClick();
        AroundStationMapActivity a = next(main, AroundStationMapActivity.class);
        MapView view = a.findViewById(R.id.mapview);
        AMap map = view.getMap();
        Set<String> home = new HashSet<String>(Arrays.asList("人民公园", "二七广场"));
        assertTrue(AppDriver.until(() -> titles(map).equals(home)));
        // Two zoom-outs reach 13, so the map opens at 15.
        a.findViewById(R.id.btn_zoomout).performClick();
        a.findViewById(R.id.btn_zoomout).performClick();
        AppDriver.pass(100);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        // Dragging left 100 px moves the centre so a station out of the first range, 紫荆山, is
        // loaded.
        drag(view, -100);
        assertTrue(AppDriver.until(() -> titles(map).contains("紫荆山")));
        icon(view, "紫荆山").performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(StationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("紫荆山", detail.getStringExtra("stationName"));
        // The location button recentres and brings back the first set of stations.
        a.findViewById(R.id.location).performClick();
        assertTrue(AppDriver.until(() -> titles(map).equals(home)));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void shakeTellsTheNextBusWhileWaitingAndTheDistanceToTheStopOnBoard() throws Exception {
        SensorManager sensors = sensors();
        main("113.64,34.75");
        BusWaitActivity line = line("6");
        View root = line.getWindow().getDecorView();
        // With 绿城广场 as the alarm a bus is at the station; the second tap on it precedes choosing
        // 人民公园, one station from the nearest bus.
        tap(root, "绿城广场");
        assertEquals("车辆已进站,请上车", shake(sensors));
        tap(root, "绿城广场");
        tap(root, "人民公园");
        assertEquals("最近车辆距离人民公园还有1站,请做好乘车准备", shake(sensors));
        assertEquals(500, shadowOf((Vibrator) line.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        tap(root, "燕庄");
        // The fix is moved to the position the server gives for the bus numbered 3, so after 11 s
        // the screen counts the phone as on board and speaks the distance to 燕庄 in metres.
        JSONArray buses = new JSONArray(get("bus/getBusLine?lineNo=6&isUpDown=0"));
        for (int i = 0; i < buses.length(); i++) {
            JSONObject bus = buses.getJSONObject(i);
            if (bus.getInt("labelNo") == 3) AppDriver.fix(bus.getDouble("lng") + "," + bus.getDouble("lat"));
        }
        AppDriver.pass(11000);
        line.findViewById(R.id.radio1).performClick();
        assertTrue(AppDriver.until(() -> line.isOnBus));
        String said = shake(sensors);
        assertTrue(said, said.matches("距离燕庄还有[\\d.]+米"));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void shakeSaysNoBusComesAndStaysQuietWithoutNetworkOrVoice() {
        SensorManager sensors = sensors();
        main("113.64,34.75");
        BusWaitActivity line = line("2");
        View root = line.getWindow().getDecorView();
        tap(root, "郑州火车站");
        // 郑州火车站 has no bus coming; without a network, or with voice turned off in the saved
        // config, nothing new is spoken and shake returns "".
        assertEquals("暂无车辆信息,请耐心等待", shake(sensors));
        AppDriver.pass(3500);
        ConnectivityManager cm = (ConnectivityManager) line.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", shake(sensors));
        shadowOf(cm).setActiveNetworkInfo(up);
        new CollectRms(line).saveConfigData("voice", false);
        line.findViewById(R.id.radio1).performClick();
        AppDriver.pass(1000);
        assertEquals("", shake(sensors));
    }

    private static MainActivity main(String fix) {
        AppDriver.fix(fix);
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        double lng = Double.parseDouble(fix.split(",")[0]);
        // Waits until LocationUtil holds the fix, comparing WGS-84 longitude within 1e-4, so
        // "113.66,34.76" needs a longitude of 113.66.
        assertTrue(AppDriver.until(() -> Math.abs(LocationUtil.geoPointWgs84.lng - lng) < 1e-4));
        return main;
    }

    private static BusWaitActivity line(String lineNo) {
        Intent i = new Intent().putExtra("lineName", lineNo + "路").putExtra("lineNo", lineNo).putExtra("isUpDown", 0);
        BusWaitActivity a = AppDriver.open(BusWaitActivity.class, i, "郑州市", "410100");
        assertTrue(AppDriver.until(() -> ((ListView) a.findViewById(R.id.listView_result)).getCount() > 0));
        return a;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        T a = AppDriver.next(from, type);
        // Gives the new screen half a second to set up its views and first requests.
        AppDriver.pass(500);
        return a;
    }

    @Test
    public void beforeALineHasLoadedDirectionFavouriteAndShakeDoNothing() {
        SensorManager sensors = sensors();
        Intent i = new Intent().putExtra("lineName", "99路").putExtra("lineNo", "99").putExtra("isUpDown", 0);
        BusWaitActivity a = AppDriver.open(BusWaitActivity.class, i, "郑州市", "410100"); // no such line
        for (int tab : new int[]{R.id.radio0, R.id.radio1}) {
            a.findViewById(tab).performClick();
            AppDriver.pass(1000);
            a.findViewById(R.id.btn_change).performClick();
            a.findViewById(R.id.img_collect).performClick();
            assertEquals("", shake(sensors));
        }
        assertTrue(FinalDb.create(a).findAll(LineCollectInfo.class, null).isEmpty());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void theBoardingStationOfOneDirectionIsNotAnnouncedInTheOther() {
        SensorManager sensors = sensors();
        main("113.64,34.75");
        Intent back = new Intent().putExtra("lineName", "6路").putExtra("lineNo", "6").putExtra("isUpDown", 1);
        // Opened on the down direction of 6路, where 绿城广场 is two stations from the nearest bus;
        // after switching direction the same alarm is not announced.
        BusWaitActivity line = AppDriver.open(BusWaitActivity.class, back, "郑州市", "410100");
        assertTrue(AppDriver.until(() -> ((ListView) line.findViewById(R.id.listView_result)).getCount() > 0));
        tap(line.getWindow().getDecorView(), "绿城广场");
        line.findViewById(R.id.radio1).performClick();
        AppDriver.pass(2000);
        assertEquals("最近车辆距离绿城广场还有2站,请做好乘车准备", shake(sensors));
        AppDriver.pass(4000);
        line.findViewById(R.id.btn_change).performClick();
        AppDriver.pass(2000);
        assertEquals("", shake(sensors));
    }

    private static Set<String> titles(AMap map) {
        Set<String> out = new HashSet<String>();
        for (Marker m : map.getMapScreenMarkers()) {
            // Markers without a title are left out of the set.
            if (m.getTitle() != null) out.add(m.getTitle());
        }
        return out;
    }

    private static Marker marker(AMap map, String title) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    /** The icon of the marker with that title. */
    private static View icon(MapView view, String title) {
        for (int i = 0; i < view.getChildCount(); i++) {
            // Marker icons are direct children of the MapView, found by their content description.
            if (title.equals(view.getChildAt(i).getContentDescription())) return view.getChildAt(i);
        }
        return null;
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    private static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // Down at (5, 5), halfway at 100 ms and up at 5 + dx at 200 ms; dx 0 is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5 + dx / 2, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
    }

    /** Taps the alarm icon of the list row showing a station's name. */
    private static void tap(View root, String station) {
        View v = AppDriver.find(root, station);
        while (v.findViewById(R.id.img_icon) == null) v = (View) v.getParent();
        v.findViewById(R.id.img_icon).performClick();
        AppDriver.pass(500);
    }

    /** The device with an accelerometer (the line tabs listen to it once resumed). */
    private static SensorManager sensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer to the shadow SensorManager so the screen can register a listener
        // once resumed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /** The phone at rest, then shaken hard; returns what the TTS stand-in was given to speak, or "". */
    private static String shake(SensorManager sensors) {
        // Logs counted before shaking keep an earlier message from being returned for this shake.
        int before = ShadowLog.getLogsForTag("TTS").size();
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{20, 0, 9.8f}).build());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TTS");
        // With no new log the fallback ": " yields ""; otherwise the text after the first ": " is
        // returned, so "a: b" gives "b".
        String last = logs.size() > before ? logs.get(logs.size() - 1).msg : ": ";
        return last.substring(last.indexOf(": ") + 2);
    }

    private static String get(String path) throws Exception {
        // The server's base comes from the busassistant.server property, and the \A delimiter
        // reads the whole reply as one token.
        try (InputStream in = new URL(System.getProperty("busassistant.server") + "/gjx/api/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
