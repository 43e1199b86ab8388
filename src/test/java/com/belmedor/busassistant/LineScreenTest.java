/*
 * Robolectric tests of the line screen (BusWaitActivity), each opened through AppDriver with a
 * city name and its code and then awaited until a bus slot appears. Tests find rows in the list as
 * it is laid out and read their texts, and drive taps, tabs and the clock through AppDriver. They
 * cover the station list, road-state strip, polling per tab, the direction switch, the diagram
 * tab, detours, station detail, favourites, the one-time guide and the failure and empty views.
 * Two Paint shadows give the diagram real font heights so a tap under a station can be placed by
 * arithmetic.
 */
package com.belmedor.busassistant;

import static com.belmedor.busassistant.AppDriver.next;
import static com.belmedor.busassistant.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.LineCollectActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.fragment.LineFragment;
import com.belmedor.busassistant.fragment.StationListFragment;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.BusLineView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Line screens (station list, diagram, direction, detours, station detail, favourites, guide). */
public class LineScreenTest extends AppTest {
    /** A phone is a touch screen (lists keep the position they are set to before their first layout). */
    @Before
    public void touch() {
        // Runs before each test, so every activity the test opens afterwards starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Legacy graphics measure no font; the diagram lays out its rows by font height as a device does. */
    @Implements(Paint.class)
    public static class FontPaint extends ShadowPaint {
        /**
         * The text size stands in for the font height: top is one text size above the baseline,
         * descent a quarter below, and the spacing returned is 1.25 times the size, so a 16 px
         * size gives top -16, descent 4 and 20.
         */
        @Implementation
        protected float getFontMetrics(Paint.FontMetrics m) {
            m.top = -getTextSize();
            m.descent = getTextSize() / 4;
            return getTextSize() * 1.25f;
        }
    }

    /**
     * Registered separately so TextPaint objects, which Robolectric shadows by their own class,
     * get the same metrics as Paint.
     */
    @Implements(TextPaint.class)
    public static class FontTextPaint extends FontPaint {
    }

    @Test
    public void leavingATabEndsItsPollsWithTheRequestsOnTheirWay() {
        BusWaitActivity a = line("郑州市", "2", 0, "");
        String list = StationListFragment.class.getName(), diagram = LineFragment.class.getName();
        assertTrue(AppDriver.until(() -> AppDriver.pending(list) == 2)); // buses every 15 s, road state every minute
        a.findViewById(R.id.btn_change).performClick(); // asks for the other direction's buses and road state
        a.findViewById(R.id.radio1).performClick();
        // Lets the direction-switch requests come back after the tab has been left; the zero count
        // that follows shows their replies started no new polls.
        AppDriver.pass(2000);
        assertEquals(0, AppDriver.pending(list));
        // The diagram tab starts its own pair of polls once shown.
        assertTrue(AppDriver.until(() -> AppDriver.pending(diagram) == 2));
        View change = a.findViewById(R.id.btn_change);
        a.findViewById(R.id.radio0).performClick();
        change.performClick(); // its requests go out before the tab is gone
        AppDriver.pass(2000);
        assertEquals(0, AppDriver.pending(diagram));
    }

    private static BusWaitActivity line(String city, String lineNo, int isUpDown, String stationName) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BusWaitActivity.class).putExtra("lineName", lineNo + "路")
                .putExtra("lineNo", lineNo).putExtra("isUpDown", isUpDown).putExtra("stationName", stationName);
        return loaded(AppDriver.open(BusWaitActivity.class, i, city, city.equals("郑州市") ? "410100" : "410300"));
    }

    /**
     * shown joins the screen's texts with "|", so the pattern matches a slot such as "|1站|",
     * "|进站|" or "|发车时间|" between other texts.
     */
    private static BusWaitActivity loaded(BusWaitActivity a) {
        // An arrival slot, not the line's "全程N站", which shows first.
        assertTrue(AppDriver.until(() -> shown(a).matches(".*\\|(\\d+站|进站|发车时间)\\|.*")));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown list row of that station name. */
    private static View row(BusWaitActivity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.listView_result);
        // Only children the list has laid out are searched, so a station scrolled off screen gives
        // null and callers rely on it being visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String slots(View row) {
        // Joins the slot texts of the row's arrival layout with spaces, giving for example "豫A2017
        // 1站 —— —— 途经线路".
        return String.join(" ", AppDriver.texts(row.findViewById(R.id.tv_layout)));
    }

    private static int color(View v) {
        // The road-state strip's background is read as a plain ColorDrawable; any other background
        // type fails the cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int icon(Activity a) {
        // Gives the resource id the favourite icon was created from, which tests compare with
        // icon_collect or icon_nocollect.
        return shadowOf(((ImageView) a.findViewById(R.id.img_collect)).getDrawable()).getCreatedFromResId();
    }

    /** Home's line row of that group (station) with that line and direction. */
    private static View homeRow(MainActivity main, int group, String line, String toward) {
        ExpandableListView home = (ExpandableListView) main.findViewById(R.id.listView);
        // Home fills its groups as replies arrive, so the wait lasts until the wanted group index
        // exists.
        assertTrue(AppDriver.until(() -> home.getExpandableListAdapter().getGroupCount() > group));
        ExpandableListAdapter groups = home.getExpandableListAdapter();
        for (int c = 0; c < groups.getChildrenCount(group); c++) {
            // Asks the adapter for a fresh child view instead of scanning the list's laid-out
            // children; the row must match both the line and the direction text.
            View child = groups.getChildView(group, c, false, null, home);
            if (AppDriver.find(child, line) != null && AppDriver.find(child, toward) != null) {
                return child;
            }
        }
        return null;
    }

    private static void lineTab(BusWaitActivity a) {
        a.findViewById(R.id.radio1).performClick();
        // The diagram view is only present once the second tab is shown, and "全程" shows its header
        // text has been filled.
        assertTrue(AppDriver.until(() -> a.findViewById(R.id.busLineView) != null && shown(a).contains("全程")));
    }

    @Test
    public void homeLineRowOpensTheStationListWithRoadStateBusesAndArrivalsThatPoll() {
        // The fix puts the phone near 人民公园, while group 1 of home is the 二七广场 station.
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        homeRow(main, 1, "2路", "开往:东风路").findViewById(R.id.line_layout).performClick();
        BusWaitActivity a = loaded(next(main, BusWaitActivity.class));
        assertEquals("2路", text(a, R.id.tv_top));
        assertEquals("郑州火车站→东风路", text(a, R.id.tv_orientation));
        assertEquals("06:00-22:00", text(a, R.id.tv_timeS) + "-" + text(a, R.id.tv_timeE));
        assertEquals("全程7站  票价1元", text(a, R.id.tv_msg));
        assertEquals(7, ((ListView) a.findViewById(R.id.listView_result)).getAdapter().getCount());
        // The group's station (二七广场, not the nearest 人民公园) is the chosen one.
        assertEquals("豫A2017 1站 —— —— 途经线路", slots(row(a, "二七广场")));
        // Stations other than the chosen one hide their arrival slots.
        assertEquals(View.GONE, row(a, "人民公园").findViewById(R.id.tv_layout).getVisibility());
        // Road state and bus positions come by requests of their own.
        AppDriver.until(() -> color(row(a, "人民公园").findViewById(R.id.shixian)) != a.getResources().getColor(R.color.green)
                && !AppDriver.texts(row(a, "人民公园").findViewById(R.id.linnerlayout)).isEmpty());
        assertEquals(a.getResources().getColor(R.color.orange), color(row(a, "二七广场").findViewById(R.id.shixian)));
        assertEquals(a.getResources().getColor(R.color.red), color(row(a, "人民公园").findViewById(R.id.shixian)));
        assertEquals(Arrays.asList("7"), AppDriver.texts(row(a, "人民公园").findViewById(R.id.linnerlayout)));
        try {
            // The server clock moves to 08:24, and one 15 s poll later the next bus is two
            // stations out; at 08:28 the refresh button fetches at once without waiting for a
            // poll. The finally block restores 08:20 even when an assertion fails.
            System.setProperty("busserver.now", "08:24");
            AppDriver.pass(15000);
            assertTrue(AppDriver.until(() -> slots(row(a, "二七广场")).startsWith("豫A2018 2站")));
            System.setProperty("busserver.now", "08:28");
            a.findViewById(R.id.btn_refresh).performClick();
            assertTrue(AppDriver.until(() -> slots(row(a, "二七广场")).startsWith("豫A2018 1站")));
        } finally {
            System.setProperty("busserver.now", "08:20");
        }
    }

    @Test
    @Config(shadows = {FontPaint.class, FontTextPaint.class})
    public void lineDiagramTapUnderAStationOpensItsDetail() {
        BusWaitActivity a = line("郑州市", "6", 0, "人民公园");
        lineTab(a);
        assertEquals("绿城广场→未来路", text(a, R.id.tv_orientation));
        BusLineView v = (BusLineView) a.findViewById(R.id.busLineView);
        assertTrue(AppDriver.until(() -> v.getHeight() > 0));
        // Drawn into an off-screen bitmap before the tap, as a device would before any touch
        // reaches it.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // The fourth dot of the first row (人民公园), three font heights under it: its name.
        float x = v.getWidth() / 7.5f * (2 / 3f + 3), y = 30 + 3 * 17;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap starts the detail screen, whose intent Robolectric records instead of launching
        // it.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(StationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("人民公园", detail.getStringExtra("stationName"));
    }

    @Test
    public void directionSwitchesInBothTabsAndIsHiddenForAOneWayLine() {
        BusWaitActivity a = line("郑州市", "2", 0, "东风路");
        // In the first direction three buses are 1, 3 and 5 stations from 东风路.
        assertEquals("豫A2015 1站 豫A2016 3站 豫A2017 5站 途经线路", slots(row(a, "东风路")));
        a.findViewById(R.id.btn_change).performClick();
        // 东风路 is now the first station: no bus comes, the next departure is shown.
        assertTrue(AppDriver.until(() -> slots(row(a, "东风路")).startsWith("发车时间 08:24")));
        assertEquals("东风路→郑州火车站", text(a, R.id.tv_orientation));

        // Opened on the other direction with no chosen station; the switch on the diagram tab
        // turns it back.
        BusWaitActivity down = line("郑州市", "2", 1, null);
        lineTab(down);
        assertEquals("东风路→郑州火车站", text(down, R.id.tv_orientation));
        down.findViewById(R.id.btn_change).performClick();
        assertTrue(AppDriver.until(() -> text(down, R.id.tv_orientation).equals("郑州火车站→东风路")));

        BusWaitActivity oneWay = line("洛阳市", "81", 0, null);
        assertEquals("关林→龙门石窟", text(oneWay, R.id.tv_orientation));
        // A one-way line keeps the switch's space but hides it.
        assertEquals(View.INVISIBLE, oneWay.findViewById(R.id.btn_change).getVisibility());
    }

    @Test
    public void detourStationsAreMarkedAndATapShowsTheReason() {
        BusWaitActivity a = line("郑州市", "6", 0, "二七广场");
        // The hint toast shows once the line has detours.
        assertTrue(AppDriver.until(() -> "点击绕行站点查看绕行原因".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(row(a, "人民公园"));
        // A detour station's row carries " (绕)" after its name; tapping the name opens a dialog
        // with title, reason and a close button.
        row(a, "二七广场 (绕)").findViewById(R.id.station_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("提示", "二七广场至紫荆山道路施工，车辆经解放路绕行", "关闭"), AppDriver.texts(d.getWindow().getDecorView()));
        AppDriver.click(d.getWindow().getDecorView(), "关闭");
        assertFalse(d.isShowing());
    }

    @Test
    public void stationDetailListsItsLinesAndOpensOne() {
        StationDetailActivity sd = AppDriver.open(StationDetailActivity.class,
                new Intent().putExtra("stationName", "人民公园"), "郑州市", "410100");
        assertTrue(AppDriver.until(() -> shown(sd).endsWith("人民公园|2路|6路")));
        ListView lines = (ListView) sd.findViewById(R.id.lv_stationResult);
        // Item 1 is 6路, the second line listed under the station.
        lines.performItemClick(lines.getChildAt(1), 1, 1);
        BusWaitActivity a = loaded(next(sd, BusWaitActivity.class));
        assertEquals("6路", text(a, R.id.tv_top));
        assertEquals("豫A6016 1站 豫A6017 3站 —— 途经线路", slots(row(a, "人民公园")));
    }

    @Test
    public void favouritesAreSavedFromHomeAndBothTabsAndListedByHome() {
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        // 2路 is saved from home's row and 6路 from the station tab, and the list shows them in that
        // order.
        homeRow(main, 0, "2路", "开往:东风路").findViewById(R.id.img_collect).performClick();
        BusWaitActivity six = line("郑州市", "6", 0, null);
        assertEquals(R.drawable.icon_nocollect, icon(six));
        six.findViewById(R.id.img_collect).performClick();
        assertEquals(R.drawable.icon_collect, icon(six));

        main.findViewById(R.id.home_collect).performClick();
        LineCollectActivity favourites = next(main, LineCollectActivity.class);
        ListView list = (ListView) favourites.findViewById(R.id.listview);
        assertEquals(Arrays.asList("2路  开往 东风路", "6路  开往 未来路"), AppDriver.texts(list));
        list.performItemClick(list.getChildAt(1), 1, 1);
        BusWaitActivity a = loaded(next(favourites, BusWaitActivity.class));
        lineTab(a);
        assertEquals(R.drawable.icon_collect, icon(a));
        // Removing the favourite from the diagram tab shows in a freshly opened favourites list.
        a.findViewById(R.id.img_collect).performClick();
        assertEquals(R.drawable.icon_nocollect, icon(a));
        LineCollectActivity again = AppDriver.open(LineCollectActivity.class, null, "郑州市", "410100");
        assertEquals(Arrays.asList("2路  开往 东风路"), AppDriver.texts(again.findViewById(R.id.listview)));
    }

    @Test
    public void guideCoversTheLineScreenOnceAndStationNamesScroll() {
        BusWaitActivity a = line("郑州市", "2", 0, "二七广场");
        ViewGroup root = (ViewGroup) a.findViewById(R.id.mainlayout);
        // The guide is the second child of the root; after a tap removes it, a second opening of
        // the same line no longer adds it.
        assertEquals(2, root.getChildCount());
        root.getChildAt(1).performClick();
        assertEquals(1, root.getChildCount());
        BusWaitActivity again = line("郑州市", "2", 0, "二七广场");
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.mainlayout)).getChildCount());
        TextView name = (TextView) row(again, "二七广场").findViewById(R.id.station_name);
        // The chosen station's name scrolls as a marquee, which needs the view to hold focus.
        assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
        assertTrue(name.isFocused());
    }

    @Test
    public void loadFailureShowsARetryViewAndAnUnknownLineTheEmptyView() {
        String url = ServerURL.url_getLineAll;
        // Pointing the line request at a path that fails gives the retry view; the URL is restored
        // before the retry so the second request loads.
        ServerURL.url_getLineAll = url + "-gone";
        BusWaitActivity a;
        try {
            a = AppDriver.open(BusWaitActivity.class, new Intent().putExtra("lineNo", "6"), "郑州市", "410100");
            assertTrue(AppDriver.until(() -> shown(a).contains("加载失败,点击重试")));
        } finally {
            ServerURL.url_getLineAll = url;
        }
        AppDriver.click(a.getWindow().getDecorView(), "加载失败,点击重试");
        loaded(a);
        assertEquals("绿城广场→未来路", text(a, R.id.tv_orientation));

        BusWaitActivity unknown = AppDriver.open(BusWaitActivity.class, new Intent().putExtra("lineNo", "999"), "郑州市", "410100");
        assertTrue(AppDriver.until(() -> shown(unknown).contains("暂无数据,点击重试")));
    }
}
