/*
 * Exercises transfer planning end to end. Helpers open TransferActivity for 郑州市 and tap a start or
 * end field to get the one TransferChooseActivity it starts. They type into that picker, tap a tip
 * row and hand its result intent back as the system would. Choosing both places starts
 * TransferSolutionsListActivity, whose first plan opens TransferSolutionDetailActivity, the way to
 * the route map and walking navigation. History and the home and company addresses are checked on
 * TransferActivity itself, and voice words go through the busassistant.voice property, cleared
 * after use.
 */
package com.belmedor.busassistant;

import static com.belmedor.busassistant.AppDriver.next;
import static com.belmedor.busassistant.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.belmedor.busassistant.activity.MapDisplayActivity;
import com.belmedor.busassistant.activity.SetCommenAddressActivity;
import com.belmedor.busassistant.activity.TransferActivity;
import com.belmedor.busassistant.activity.TransferChooseActivity;
import com.belmedor.busassistant.activity.TransferSolutionDetailActivity;
import com.belmedor.busassistant.activity.TransferSolutionsListActivity;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.publicxing.gaode.GaoDeBasicWalkNaviActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

/** Transfer planning from picking the places to plans, detail, map, walking navigation, history, home. */
public class TransferTest extends AppTest {
    private static TransferActivity transfer() {
        // City 410100, by name and number, for every planner here except the history test's 洛阳市
        // check.
        return AppDriver.open(TransferActivity.class, null, "郑州市", "410100");
    }

    /** A tap (down and up) on a field of the transfer screen; returns the one picker it opened. */
    private static TransferChooseActivity tap(TransferActivity ta, int field) {
        // The field gets a down event and, 10 ms later, an up event at the same point, instead of
        // performClick.
        View v = ta.findViewById(field);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        TransferChooseActivity tca = next(ta, TransferChooseActivity.class);
        // No second start may follow, so one tap opens exactly one picker.
        assertNull(shadowOf(ta).getNextStartedActivity());
        return tca;
    }

    /** Types text into a place list screen and taps the tip named row. */
    private static void choose(Activity a, String text, String row) {
        ((EditText) a.findViewById(R.id.editText_place)).setText(text);
        tapRow(a.findViewById(R.id.listView), row);
    }

    /** Taps the list row that shows text, once it shows. */
    private static void tapRow(View root, String text) {
        // Waits until the text shows, then climbs from its view to the row that is a direct child
        // of a ListView, since performItemClick needs that row and its position.
        assertTrue(text, AppDriver.until(() -> AppDriver.find(root, text) != null));
        View v = AppDriver.find(root, text);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        ListView list = (ListView) v.getParent();
        list.performItemClick(v, list.getPositionForView(v), 0);
    }

    /** Picks a place by its tip for a field, handing the picker's result back. */
    private static void pick(TransferActivity ta, int field, String text, String row) {
        TransferChooseActivity tca = tap(ta, field);
        choose(tca, text, row);
        // The picker's result intent goes back to TransferActivity as RESULT_OK.
        back(ta, shadowOf(tca).getResultIntent());
    }

    /** Hands RESULT_OK with data back to the activity's last request. */
    private static void back(Activity to, Intent data) {
        // Robolectric pairs the data with the intent the activity last started for a result and
        // takes that intent off its queue, so each call answers one request.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /** Picks start and end by their tips, which runs the query; returns the plans screen it opened. */
    private static TransferSolutionsListActivity query(String from, String to) {
        TransferActivity ta = transfer();
        // Each place is typed and chosen by the same text, so its tip row must show exactly the
        // typed name.
        pick(ta, R.id.et_inputStart, from, from);
        pick(ta, R.id.et_inputEnd, to, to);
        // Choosing the end place, with the start set, runs the query with no further tap.
        return next(ta, TransferSolutionsListActivity.class);
    }

    private static TransferSolutionsListActivity plans(String from, String to) {
        TransferSolutionsListActivity list = query(from, to);
        // Either the plans (乘车方案) or the tv_msg message ends the wait. The result is not asserted,
        // so callers check what was shown.
        AppDriver.until(() -> shown(list).contains("乘车方案") || list.findViewById(R.id.tv_msg).isShown());
        return list;
    }

    private static TransferSolutionDetailActivity detail() {
        // A fixed pair whose first plan rides 6路 between the 人民公园 and 紫荆山 stops; the detail, map
        // and navigation tests all read it.
        TransferSolutionsListActivity list = plans("人民公园", "紫荆山公园");
        ListView lv = (ListView) list.findViewById(R.id.listview);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        TransferSolutionDetailActivity d = next(list, TransferSolutionDetailActivity.class);
        assertTrue(AppDriver.until(() -> shown(d).contains("紫荆山公园") && shown(d).contains("站")));
        return d;
    }

    /** The point lies within about 10 m of lat, lng. */
    private static void near(double lat, double lng, LatLng p) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude and, at 34.76°, about 9 m of
        // longitude.
        assertEquals(lat, p.latitude, 1e-4);
        assertEquals(lng, p.longitude, 1e-4);
    }

    @Test
    public void oneTapOpensOnePickerWithCityTipsVoiceMyLocationAndMapPoint() {
        TransferActivity ta = transfer();
        TransferChooseActivity tca = tap(ta, R.id.et_inputStart);
        // Typing 公园 lists places of the current city only, so 王城公园 must not appear. Choosing
        // finishes the picker with a TrafficInfo in the name extra.
        choose(tca, "公园", "紫荆山公园");
        assertFalse(shown(tca), shown(tca).contains("王城公园"));
        assertTrue(tca.isFinishing());
        assertEquals("紫荆山公园", ((TrafficInfo) shadowOf(tca).getResultIntent().getSerializableExtra("name")).getName());

        TransferChooseActivity voice = tap(ta, R.id.et_inputStart);
        System.setProperty("busassistant.voice", "人民公园");
        voice.findViewById(R.id.btn_voice).performClick();
        AppDriver.pass(3000);
        System.clearProperty("busassistant.voice");
        // A tip shows as name and district, joined by |.
        assertTrue(AppDriver.until(() -> shown(voice).contains("人民公园|河南省郑州市二七区")));
        // The location button answers at once, with 我的位置 as the chosen name.
        voice.findViewById(R.id.btn_locaiton).performClick();
        assertEquals("我的位置", ((TrafficInfo) shadowOf(voice).getResultIntent().getSerializableExtra("name")).getName());

        TransferChooseActivity map = tap(ta, R.id.et_inputEnd);
        map.findViewById(R.id.btn_map).performClick();
        MapDisplayActivity mda = next(map, MapDisplayActivity.class);
        TextView address = (TextView) mda.findViewById(R.id.tv_address);
        // The address ends in ... until it has been resolved. Submitting writes it into the end
        // field and finishes both the map and the picker.
        assertTrue(AppDriver.until(() -> !address.getText().toString().endsWith("...")));
        mda.findViewById(R.id.btn_submit).performClick();
        assertEquals(address.getText().toString(), ((TextView) ta.findViewById(R.id.et_inputEnd)).getText().toString());
        assertTrue(mda.isFinishing() && map.isFinishing());
    }

    @Test
    public void plansForEachTacticWithTheFirstRecommended() {
        TransferSolutionsListActivity list = plans("人民公园", "河南省人民医院");
        ListView lv = (ListView) list.findViewById(R.id.listview);
        // Three plans for the default tactic, each chain of lines joined by →, and only the first
        // has the recommended image visible.
        assertEquals(shown(list), "乘车方案1|2路|乘车方案2|6路→B2路|乘车方案3|6路→2路", shown(lv));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.img_tuijian).getVisibility());
        assertEquals(View.INVISIBLE, lv.getChildAt(1).findViewById(R.id.img_tuijian).getVisibility());
        // radio3 switches the tactic and reorders the plans: 6路→B2路 becomes plan 1 and 2路 plan 2.
        list.findViewById(R.id.radio3).performClick();
        assertTrue(shown(list), AppDriver.until(() -> shown(list).contains("乘车方案1|6路→B2路|乘车方案2|2路")));
    }

    @Test
    public void nearPlacesSuggestWalkingAndUnreachableOnesFindNothing() {
        // Places close together give a walking hint instead of plans; a pair with no connecting
        // route gives the no-data message.
        assertTrue(shown(plans("二七纪念塔", "德化街")).contains("距离较近,建议步行到达"));
        assertTrue(shown(plans("紫荆山公园", "商城遗址")).contains("抱歉,未查询到相关数据"));
    }

    @Test
    public void detailListsWalksAndRidesWhoseStopCountExpandsTheStops() {
        TransferSolutionDetailActivity d = detail();
        // Walk and ride segments alternate: 537 m on foot to the 人民公园 stop, 6路 for 2 stops to 紫荆山,
        // then 456 m to 紫荆山公园. Each walk has its own 导航 button.
        assertTrue(shown(d), shown(d).endsWith("人民公园|步行537米|导航|人民公园|6路 未来路|2站|紫荆山|步行456米|导航|紫荆山公园"));
        // The passed stops stay hidden until the stop count is tapped. 2 stops leave exactly one
        // stop in between, 二七广场, followed by a newline.
        View pass = d.findViewById(R.id.tv_pass);
        assertFalse(pass.isShown());
        AppDriver.click(d.getWindow().getDecorView(), "2站");
        assertTrue(pass.isShown());
        AppDriver.until(() -> ((TextView) pass).length() > 0); // the stops come by a request of their own
        assertEquals("二七广场\n", ((TextView) pass).getText().toString());
    }

    @Test
    public void planMapDrawsEachSegmentWithMarkersAndFitsTheCamera() {
        TransferSolutionDetailActivity d = detail();
        d.findViewById(R.id.btn_map).performClick();
        MapDisplayActivity mda = next(d, MapDisplayActivity.class);
        AppDriver.pass(500);
        AMap map = ((MapView) mda.findViewById(R.id.mapview)).getMap();
        // Three polylines, one per segment (walk, ride, walk), and five markers. The camera's
        // longitude 113.6739 is the midpoint of the two places' 113.6598 and 113.6880.
        assertEquals(3, map.getPolylines().size());
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(5, markers.size());
        near(34.7620, 113.6598, markers.get(1).getPosition()); // the places as AMap tipped them
        near(34.7640, 113.6880, markers.get(4).getPosition());
        near(34.7599, 113.6739, map.getCameraPosition().target);
    }

    @Test
    public void walkSegmentNavigatesOnFootUntilLeft() {
        TransferSolutionDetailActivity d = detail();
        // The first 导航 button belongs to the walk to the 人民公园 stop, and its target goes in the
        // mEndLatlng extra of an intent started for a result.
        AppDriver.click(d.getWindow().getDecorView(), "导航");
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        NaviLatLng end = i.getParcelableExtra("mEndLatlng");
        // From the start place (34.7620, 113.6598) to this stop is about 233 m north-south and 485
        // m east-west, some 538 m in a straight line, close to the 537 m walk shown.
        near(34.7599, 113.6651, new LatLng(end.getLatitude(), end.getLongitude())); // the 人民公园 stop in GCJ-02
        // The started intent is replayed into a real navigation activity, whose prompt gives the
        // walk as digits between 步行约 and 米.
        GaoDeBasicWalkNaviActivity nav = Robolectric.buildActivity(GaoDeBasicWalkNaviActivity.class, i).setup().get();
        assertTrue(AppDriver.until(() -> shown(nav).matches("开始导航，步行约\\d+米到达目的地\\|退出导航")));
        AppDriver.click(nav.getWindow().getDecorView(), "退出导航");
        assertTrue(nav.isFinishing());
    }

    /**
     * Screen height is set to 800 dp for this test, leaving room for both history rows and the
     * clear row.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void queriesAreKeptPerCityRerunDeletedAndCleared() {
        query("碧沙岗公园", "郑州动物园");
        query("郑州火车站", "城隍庙");
        // Both queries are kept under 410100, so a 洛阳市 planner shows no clear row.
        assertFalse(shown(AppDriver.open(TransferActivity.class, null, "洛阳市", "410300")).contains("清除历史记录"));
        TransferActivity ta = transfer();
        // Newest query first, each shown as start → end.
        assertTrue(shown(ta), shown(ta).contains("历史记录|郑州火车站| → |城隍庙|碧沙岗公园| → |郑州动物园|"));
        // Tapping a history row runs it again, starting a new query with start and end TrafficInfo
        // extras.
        tapRow(ta.findViewById(R.id.listView_result), "碧沙岗公园");
        Intent again = shadowOf(ta).getNextStartedActivity();
        assertEquals("碧沙岗公园", ((TrafficInfo) again.getSerializableExtra("start")).getName());
        assertEquals("郑州动物园", ((TrafficInfo) again.getSerializableExtra("end")).getName());
        // The delete icon sits in the parent of the start name's text view.
        View row = (View) AppDriver.find(ta.getWindow().getDecorView(), "郑州火车站").getParent();
        row.findViewById(R.id.imageView_delete).performClick();
        AppDriver.pass(100);
        assertTrue(shown(ta), shown(ta).contains("历史记录|碧沙岗公园| → |郑州动物园|"));
        AppDriver.click(ta.getWindow().getDecorView(), "清除历史记录");
        AppDriver.pass(100);
        // After clearing, only the 历史记录 header is left at the end.
        assertTrue(shown(ta), shown(ta).endsWith("历史记录"));
    }

    @Test
    public void tipsWithoutAPointAreNoPlaceToChoose() throws Exception {
        // The declared constructor taking two strings and a LatLonPoint is made accessible to
        // build one tip with a null point and one with a point.
        Constructor<Tip> tip = Tip.class.getDeclaredConstructor(String.class, String.class, LatLonPoint.class);
        tip.setAccessible(true);
        List<Tip> tips = Arrays.asList(tip.newInstance("6路", "", null), tip.newInstance("紫荆山公园", "金水区", new LatLonPoint(34.76, 113.67)));
        TransferActivity ta = transfer();
        TransferChooseActivity tca = tap(ta, R.id.et_inputStart);
        tca.onGetInputtips(tips, 1000);
        ta.findViewById(R.id.layout_home).performClick();
        SetCommenAddressActivity home = next(ta, SetCommenAddressActivity.class);
        home.onGetInputtips(tips, 1000);
        for (Activity a : new Activity[]{tca, home}) {
            // Both the picker and the address setter must list only the tip that has a point: one
            // of the two.
            assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        }
    }

    @Test
    public void homeAndCompanyAreSetByTipOrVoiceThenPlannedFromMyLocationEditedOrDeleted() {
        TransferActivity ta = transfer();
        View edit = ta.findViewById(R.id.image_homeset);
        // The edit icon stays invisible until an address is set.
        assertEquals(View.INVISIBLE, edit.getVisibility());
        ta.findViewById(R.id.layout_home).performClick();
        SetCommenAddressActivity home = next(ta, SetCommenAddressActivity.class);
        choose(home, "紫荆山", "紫荆山公园");
        // A result with null data is enough for the edit icon to show, so the address itself does
        // not travel in the result.
        back(ta, null);
        assertEquals(View.VISIBLE, edit.getVisibility());

        ta.findViewById(R.id.layout_company).performClick();
        SetCommenAddressActivity company = next(ta, SetCommenAddressActivity.class);
        System.setProperty("busassistant.voice", "城隍庙");
        company.findViewById(R.id.btn_voice).performClick();
        AppDriver.pass(3000);
        System.clearProperty("busassistant.voice");
        // Voice fills the box with 城隍庙, and its tip row is then tapped as if typed.
        tapRow(company.findViewById(R.id.listView), "城隍庙");
        back(ta, null);
        assertTrue(shown(ta), shown(ta).contains("家|紫荆山公园|公司|城隍庙"));

        // With the company set, tapping it plans at once from 我的位置 to 城隍庙 instead of opening the
        // setter.
        ta.findViewById(R.id.layout_company).performClick();
        Intent plan = shadowOf(ta).getNextStartedActivity();
        assertEquals("我的位置", ((TrafficInfo) plan.getSerializableExtra("start")).getName());
        assertEquals("城隍庙", ((TrafficInfo) plan.getSerializableExtra("end")).getName());

        edit.performClick();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑");
        // 编辑 opens the setter with commonaddress 2.
        assertEquals(2, next(ta, SetCommenAddressActivity.class).getIntent().getIntExtra("commonaddress", 0));
        edit.performClick();
        // 删除 clears the home address and hides the icon again, leaving 家 with no place while 公司
        // keeps 城隍庙.
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertTrue(shown(ta), shown(ta).contains("家|公司|城隍庙"));
    }
}
