/*
 * Exercises boarding and alighting alarms under Robolectric against the server the app polls; the
 * tests move that server's time through the busserver.now system property. Alarms are added
 * through the line screen, its diagram or the alarm screen, or seeded straight into the FinalDb
 * tables by seedGeton and seedGetoff. geton() and getoff() read those tables back for city 410100
 * only. Results are observed through posted notifications, TTS log lines, the local refresh
 * broadcasts gathered in heard, and the services the app started. AppDriver.pass lets scheduled
 * polling run, and AppDriver.pending counts the tasks still queued for a class.
 */
package com.belmedor.busassistant;

import static com.belmedor.busassistant.AppDriver.click;
import static com.belmedor.busassistant.AppDriver.find;
import static com.belmedor.busassistant.AppDriver.pass;
import static com.belmedor.busassistant.AppDriver.shown;
import static com.belmedor.busassistant.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.belmedor.busassistant.activity.AlarmActivity;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.CityListActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.info.AlarmGetonInfo;
import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.service.AlarmGetonManager;
import com.belmedor.busassistant.view.BusLineView;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Boarding and alighting alarms (line screens, polling, alarm screen, reopening at start and city change). */
public class AlarmTest extends AppTest {
    private static final String ON_6 = "6路即将进站,请做好乘车准备", OFF_PARK = "即将到达人民公园请做好下车准备";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the refresh broadcasts received, in order; each test instance starts with an
     * empty list.
     */
    private final List<String> heard = new ArrayList<String>();

    /** Hears the alarm lists' refresh broadcasts. */
    @Before
    public void listen() {
        // Registered before each test, so any alarm that fires and updates its table can be
        // checked for announcing it to the alarm lists.
        IntentFilter filter = new IntentFilter(AlarmActivity.GETON_TAG);
        filter.addAction(AlarmActivity.GETOFF_TAG);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void listIconAddsABoardingAlarmPolledUntilTheBusIsNearThenNotifiedSpokenAndOffAndASecondTapRemovesIt() {
        seedGeton("410100", "6", "紫荆山", 3, 1, false); // same labelNo, other direction
        BusWaitActivity a = line();
        // Tapping a station's icon adds a boarding alarm for that station and swaps the icon to
        // no_up.
        icon(a, "市中心医院").performClick();
        assertEquals("添加上车提醒成功,可在上车提醒中查看", ShadowToast.getTextOfLatestToast());
        assertTrue(until(() -> shadowOf(((ImageView) icon(a, "市中心医院")).getDrawable()).getCreatedFromResId() == R.drawable.no_up));
        pass(2000); // 08:20: the nearest bus is 2 stations away
        assertFalse(notified("上车提醒", ON_6));
        // Moving the server's time to 08:25 brings the bus near. The finally block puts 08:20
        // back, so a failed assertion does not leave later tests with the moved time.
        System.setProperty("busserver.now", "08:25");
        try {
            pass(15000);
            assertTrue(until(() -> notified("上车提醒", ON_6)));
        } finally {
            System.setProperty("busserver.now", "08:20");
        }
        // A fired boarding alarm switches itself off and announces this once, with GETON_TAG only.
        assertFalse(geton().get(1).getAlarmSwitch());
        assertEquals("[" + AlarmActivity.GETON_TAG + "]", heard.toString());
        // Speech follows the notification by about two seconds, and the logged text writes the
        // line as "6 路".
        pass(2100);
        assertTrue(spoken("6 路即将进站,请做好乘车准备"));
        // A second tap removes only the alarm it added; the seeded alarm for the other direction
        // remains.
        icon(a, "市中心医院").performClick();
        assertEquals("取消闹铃提醒成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, geton().size());
        assertEquals("紫荆山", geton().get(0).getStationName());
    }

    @Test
    public void diagramDotsAfterABoardingStationAddAnAlightingAlarmThatFiresWithinItsDistance() throws Exception {
        AppDriver.fix("113.627,34.757"); // 绿城广场, 3 km before 人民公园
        AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        BusWaitActivity a = line();
        // radio1 switches the line screen to its diagram, whose BusLineView is added once it is
        // shown.
        a.findViewById(R.id.radio1).performClick();
        assertTrue(until(() -> a.findViewById(R.id.busLineView) != null));
        BusLineView diagram = (BusLineView) a.findViewById(R.id.busLineView);
        // The first dot picks the boarding station and the later one the alighting station, 人民公园.
        // This gives a 500 m alarm that is switched on.
        tapDot(diagram, 1);
        tapDot(diagram, 3);
        assertEquals("添加下车提醒成功,可在下车提醒中查看", ShadowToast.getTextOfLatestToast());
        AlarmGetoffInfo off = getoff().get(0);
        assertEquals("人民公园 500 true", off.getStationName() + " " + off.getDistance() + " " + off.getAlarmSwitch());
        // Adding the alarm starts AlarmGetoff, but Robolectric only records started services, so
        // the test creates and starts one itself.
        assertTrue(started(AlarmGetoff.class));
        Robolectric.buildService(AlarmGetoff.class, new Intent(app, AlarmGetoff.class)).create().startCommand(0, 1);
        pass(6000);
        // At 3 km away, beyond the 500 m distance, nothing rings.
        assertFalse(notified("下车提醒", OFF_PARK));
        AppDriver.fix("113.66,34.76"); // 144 m from 人民公园
        pass(16000); // the next report of the fix, then the next 5 s check
        assertTrue(notified("下车提醒", OFF_PARK));
        pass(2100);
        assertTrue(spoken(OFF_PARK));
        // The alighting switch is stored as a string, so a fired alarm reads "false".
        assertEquals("false", getoff().get(0).getAlarmSwitch());
        assertTrue(heard.contains(AlarmActivity.GETOFF_TAG));
    }

    @Test
    public void alarmScreenBoardingTabSetsCountAndWindowSwitchesPollingAndDeletes() {
        seedGeton("410100", "6", "市中心医院", 3, 0, false);
        seedGeton("410300", "5", "王城公园", 2, 0, false);
        AlarmActivity a = alarmScreen();
        // Only the 郑州市 alarm is listed; the 410300 one belongs to another city.
        assertTrue(until(() -> ((ListView) a.findViewById(R.id.lv_alarm)).getChildCount() == 1));
        assertEquals("市中心医院|6路  开往:未来路|提前提醒:1站|00:00-23:59|删除", shown(row(a)));
        row(a).findViewById(R.id.tv_stationcount_select_layout).performClick();
        // Choosing 2站 is written to the table as well as shown in the row.
        pick("2站");
        assertTrue(until(() -> shown(row(a)).contains("提前提醒:2站")));
        assertEquals(2, geton().get(0).getStationCount());
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // The window must exclude the current time: before noon it is 13:00–23:00, otherwise
        // 00:00–11:00. At 09:30, for example, the first window is used.
        String[] outside = now.compareTo("12:00") < 0 ? new String[]{"13:00", "23:00"} : new String[]{"00:00", "11:00"};
        // A start later than the end is refused with a toast, and the dialog stays open.
        window(a, "10:00", "09:00");
        assertEquals("起始时间需小于结束时间", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        window(a, outside[0], outside[1]);
        assertTrue(until(() -> shown(row(a)).contains(outside[0] + "-" + outside[1])));
        assertEquals(outside[1], geton().get(0).getEndTime());
        // The switch is turned on while the window excludes now, so the near bus must not be
        // reported yet.
        row(a).findViewById(R.id.btn_switch).performClick();
        pass(1000); // outside its window nothing is asked although the bus is near
        assertTrue(geton().get(0).getAlarmSwitch() && !notified("上车提醒", ON_6));
        // Widening the window to the whole day lets the next poll ring the alarm. After that, the
        // row's switch unchecks and the table agrees.
        window(a, "00:00", "23:59");
        pass(15000);
        assertTrue(until(() -> notified("上车提醒", ON_6)));
        assertTrue(until(() -> !((CompoundButton) row(a).findViewById(R.id.btn_switch)).isChecked()));
        assertFalse(geton().get(0).getAlarmSwitch());
        // Deleting asks first, and once the last alarm is gone the empty image is shown.
        row(a).findViewById(R.id.tv_delete).performClick();
        confirm("是否删除此闹铃?");
        assertTrue(until(() -> a.findViewById(R.id.image_empty).isShown()));
        assertTrue(geton().isEmpty());
    }

    @Test
    public void alarmScreenAlightingTabSetsDistanceSwitchesAndDeletes() {
        seedGetoff("410100", "人民公园", "true");
        seedGetoff("410300", "王城公园", "true");
        AlarmActivity a = alarmScreen();
        // radio1 is the alighting tab. It shows the distance to the station in metres, and the
        // alarm distance starts at 500.
        a.findViewById(R.id.radio1).performClick();
        assertTrue(until(() -> shown(row(a)).matches("人民公园\\|距离:\\d+米\\|提醒距离: 500米\\|删除")));
        row(a).findViewById(R.id.tv_distance_select_layout).performClick();
        pick("1500米");
        assertTrue(until(() -> shown(row(a)).contains("提醒距离: 1500米")));
        assertEquals(1500, getoff().get(0).getDistance());
        // Robolectric does not run a service the screen may start, so it is created and started
        // here.
        Robolectric.buildService(AlarmGetoff.class, new Intent(app, AlarmGetoff.class)).create().startCommand(0, 1);
        pass(6000); // no fix yet: the preset point, 555 m from 人民公园, must not ring it
        assertFalse(notified("下车提醒", OFF_PARK));
        // Tapping the switch of an alarm that is on turns it off and stores "false".
        row(a).findViewById(R.id.btn_switch).performClick();
        assertEquals("false", getoff().get(0).getAlarmSwitch());
        row(a).findViewById(R.id.tv_delete).performClick();
        confirm("是否删除此闹铃?");
        assertTrue(until(() -> a.findViewById(R.id.image_empty).isShown()));
        assertTrue(getoff().isEmpty());
    }

    @Test
    public void switchedOnAlarmsOfTheCityComeBackAtStartAndAfterACityChange() {
        // Both cities have a boarding alarm that is on, but only the 410300 city's alighting alarm
        // is on.
        seedGeton("410100", "6", "碧沙岗", 2, 0, true);
        seedGeton("410300", "5", "王城公园", 2, 0, true);
        seedGetoff("410100", "人民公园", "false");
        seedGetoff("410300", "王城公园", "true");
        // The device is placed 144 m from 人民公园, inside the distance of its alighting alarm, which
        // is switched off.
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        assertTrue(until(() -> notified("上车提醒", ON_6)));
        assertFalse(started(AlarmGetoff.class));
        click(main.getWindow().getDecorView(), "郑州市");
        // Tapping the city name asks CityListActivity for a result, and the test builds that
        // screen from the same intent.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        CityListActivity list = Robolectric.buildActivity(CityListActivity.class, asked).setup().get();
        assertTrue(until(() -> shown(list.getWindow().getDecorView()).contains("全部城市|L|洛阳市")));
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Picks the list row at position 1, then delivers RESULT_OK to the main screen as the city
        // list's answer.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(until(() -> notified("上车提醒", "5路即将进站,请做好乘车准备")));
        assertTrue(started(AlarmGetoff.class));
    }

    // ---- helpers

    @Test
    public void aBoardingAlarmSwitchedOffWhileItsAnswerComesAndAStoppedAlightingServicePollNoMore() {
        seedGeton("410100", "6", "市中心医院", 3, 0, false);
        AlarmActivity a = alarmScreen();
        assertTrue(until(() -> ((ListView) a.findViewById(R.id.lv_alarm)).getChildCount() == 1));
        View on = row(a).findViewById(R.id.btn_switch);
        String poll = AlarmGetonManager.class.getName();
        // Switching on queues a poll for AlarmGetonManager. Running the main looper one task at a
        // time until none are left sends the first request without waiting for its answer.
        on.performClick();
        while (AppDriver.pending(poll) > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the first request
        }
        // Switching off while that request is out must stop polling, so nothing new is queued when
        // the answer arrives.
        on.performClick();
        pass(2000); // 08:20: the answer says the bus is not near yet
        assertEquals(0, AppDriver.pending(poll));

        seedGetoff("410100", "人民公园", "true");
        // A started alighting service keeps exactly one task queued, and destroying it removes
        // that task.
        ServiceController<AlarmGetoff> s = Robolectric.buildService(AlarmGetoff.class, new Intent(app, AlarmGetoff.class)).create().startCommand(0, 1);
        assertEquals(1, AppDriver.pending(AlarmGetoff.class.getName()));
        s.destroy();
        assertEquals(0, AppDriver.pending(AlarmGetoff.class.getName()));
    }

    private static BusWaitActivity line() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BusWaitActivity.class)
                .putExtra("lineName", "6路").putExtra("lineNo", "6").putExtra("isUpDown", 0);
        BusWaitActivity a = AppDriver.open(BusWaitActivity.class, i, "郑州市", "410100");
        assertTrue(until(() -> shown(a.getWindow().getDecorView()).matches(".*(\\d站|进站|发车时间).*")));
        return a;
    }

    /** More → 乘车闹铃. */
    private static AlarmActivity alarmScreen() {
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        click(main.getWindow().getDecorView(), "乘车闹铃");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, next).setup().get();
        assertTrue(until(() -> a.findViewById(R.id.lv_alarm) != null));
        return a;
    }

    private static View icon(BusWaitActivity a, String station) {
        // Only rows currently laid out are searched, so a station scrolled off screen gives null.
        ListView list = (ListView) a.findViewById(R.id.listView_result);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), station) != null) {
                return list.getChildAt(i).findViewById(R.id.img_icon);
            }
        }
        return null;
    }

    private static View row(Activity a) {
        // The first row laid out; the tests that use it list a single alarm.
        return ((ListView) a.findViewById(R.id.lv_alarm)).getChildAt(0);
    }

    /** Taps the diagram's dot of the station at index (the dots exist once the diagram is drawn). */
    private static void tapDot(BusLineView v, int index) throws Exception {
        // The dot positions live in BusLineView's private pointList, which is read by reflection
        // and fills in only after the diagram is drawn.
        Field points = BusLineView.class.getDeclaredField("pointList");
        points.setAccessible(true);
        // Each of up to 50 rounds waits 200 ms and draws into a bitmap of the view's size. The
        // height is at least 1 because a bitmap cannot be zero pixels tall.
        for (int i = 0; i < 50 && ((List<?>) points.get(v)).size() <= index; i++) {
            pass(200); // lets the layout run once the stations are in
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        Object p = ((List<?>) points.get(v)).get(index);
        Field x = p.getClass().getDeclaredField("x"), y = p.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the dot's own coordinates make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.getFloat(p), y.getFloat(p), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x.getFloat(p), y.getFloat(p), 0));
        pass(200);
    }

    /** Picks a row of the shown list dialog. */
    private static void pick(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(until(() -> find(d.getWindow().getDecorView(), item) != null));
        View v = find(d.getWindow().getDecorView(), item);
        // The found text view is the row itself, so its parent is the list.
        ListView list = (ListView) v.getParent();
        list.performItemClick(v, list.getPositionForView(v), 0);
        pass(100);
    }

    /** Sets the row's time window in its dialog and confirms. */
    private static void window(AlarmActivity a, String from, String to) {
        row(a).findViewById(R.id.tv_time_select_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 2; i++) {
            TimePicker p = (TimePicker) d.findViewById(i == 0 ? R.id.timePicker1 : R.id.timePicker2);
            String hhmm = i == 0 ? from : to;
            // Times are "HH:mm", so "09:00" sets hour 9 and minute 0. The first picker holds the
            // start and the second the end.
            p.setHour(Integer.parseInt(hhmm.substring(0, 2)));
            p.setMinute(Integer.parseInt(hhmm.substring(3)));
        }
        click(d.getWindow().getDecorView(), "确定");
        pass(100);
    }

    private static void confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The message must appear in the latest dialog before 确定 is pressed.
        assertTrue(find(d.getWindow().getDecorView(), message) != null);
        click(d.getWindow().getDecorView(), "确定");
        pass(100);
    }

    private boolean notified(String title, String text) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Title and text must match exactly. String.valueOf turns a missing extra into "null",
            // so such a notification simply does not match.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean spoken(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTS")) {
            // The TTS log line ends with ": " followed by the spoken text.
            if (item.msg.endsWith(": " + text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the service was started since the last look. */
    private boolean started(Class<?> service) {
        boolean found = false;
        // Drains every recorded start rather than stopping at the first match, so the next call
        // sees only later starts.
        for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
            found |= service.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    private List<AlarmGetonInfo> geton() {
        List<AlarmGetonInfo> out = new ArrayList<AlarmGetonInfo>();
        // Reads all rows and keeps city 410100, so the 410300 alarms seeded in some tests are left
        // out.
        for (AlarmGetonInfo a : FinalDb.create(app).findAll(AlarmGetonInfo.class, null)) {
            if ("410100".equals(a.getCityNo())) {
                out.add(a);
            }
        }
        return out;
    }

    private List<AlarmGetoffInfo> getoff() {
        List<AlarmGetoffInfo> out = new ArrayList<AlarmGetoffInfo>();
        // The same city filter, applied to the alighting table.
        for (AlarmGetoffInfo a : FinalDb.create(app).findAll(AlarmGetoffInfo.class, null)) {
            if ("410100".equals(a.getCityNo())) {
                out.add(a);
            }
        }
        return out;
    }

    private void seedGeton(String cityNo, String lineNo, String station, int labelNo, int upDown, boolean on) {
        AlarmGetonInfo i = new AlarmGetonInfo();
        i.setCityNo(cityNo);
        i.setLineNo(lineNo);
        i.setLineName(lineNo + "路");
        i.setStationName(station);
        i.setLabelNo(labelNo);
        i.setIsUpDown(upDown);
        i.setOrientationInfo(lineNo.equals("6") ? "未来路" : "洛阳站");
        i.setStationCount(1);
        i.setStartTime("00:00");
        i.setEndTime("23:59");
        i.setAlarmSwitch(on);
        FinalDb.create(app).save(i);
    }

    private void seedGetoff(String cityNo, String station, String on) {
        // The city picks the line and the station coordinates. Each seeded alarm has label 4 and a
        // 500 m distance, and its switch is a string.
        boolean zz = cityNo.equals("410100");
        AlarmGetoffInfo i = new AlarmGetoffInfo();
        i.setCityNo(cityNo);
        i.setStationName(station);
        i.setLineName(zz ? "6路" : "5路");
        i.setLabelNo(4);
        i.setLng(zz ? "113.659" : "112.42");
        i.setLat(zz ? "34.761" : "34.645");
        i.setDistance(500);
        i.setAlarmSwitch(on);
        FinalDb.create(app).save(i);
    }
}
