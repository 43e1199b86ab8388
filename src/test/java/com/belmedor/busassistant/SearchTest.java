/*
 * Drives the search screen the way a user would. Each test opens MainActivity for a city, taps its
 * keyword field and builds the SearchActivity from the intent that tap started. It then types into
 * the input box and checks three things: the result list's texts, the activity that a pick starts,
 * and the SearchInfo history kept in FinalDb. History rows carry a city number, so names() filters
 * by it to show that one city's rows stay apart from another's. The voice test sets the heard
 * words through a system property and puts the old value back when it ends.
 */
package com.belmedor.busassistant;

import static com.belmedor.busassistant.AppDriver.pass;
import static com.belmedor.busassistant.AppDriver.texts;
import static com.belmedor.busassistant.AppDriver.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.SearchActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.adapter.SearchResultAdapter;
import com.belmedor.busassistant.info.SearchInfo;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.bdyuyin.RecordUtil;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Line/station search, its city history, voice input. */
public class SearchTest extends AppTest {
    /**
     * System property through which the tests set the words the voice input hears; an empty value
     * makes recognition fail, as the voice test checks.
     */
    private static final String V = "busassistant.voice";

    @Test
    public void searchListsLinesShortestFirstThenStationsAndAPickOpensAndIsKept() {
        SearchActivity s = search("郑州市", "410100");
        ListView list = list(s);
        // A query matching nothing must raise the 未匹配出相关数据 toast rather than leave the list
        // silently empty.
        type(s, "xyz");
        assertTrue(until(() -> "未匹配出相关数据".equals(ShadowToast.getTextOfLatestToast())));
        type(s, "路");
        // Waits for more than four rows before reading them. Lines come first, shortest name
        // first, so 2路 and 6路 (two characters) precede 32路 and B2路 (three), and station rows
        // follow.
        assertTrue(until(() -> texts(list).size() > 4));
        assertEquals(asList("2路", "6路", "32路", "B2路"), texts(list).subList(0, 4));
        assertTrue(texts(list).toString(), texts(list).containsAll(asList("金水路医学院", "黄河路")));
        // Picking a station row starts StationDetailActivity with the name in the stationName
        // extra and finishes the search screen.
        pick(list, "黄河路");
        assertEquals("黄河路", opened(s, StationDetailActivity.class).getStringExtra("stationName"));
        assertTrue(s.isFinishing());

        // A fresh search screen for the same city. Lower-case b2 still finds only B2路, and the
        // line pick sends B2, without 路, in the lineNo extra.
        SearchActivity s2 = search("郑州市", "410100");
        ListView list2 = list(s2);
        type(s2, "b2");
        assertTrue(until(() -> texts(list2).equals(asList("B2路"))));
        pick(list2, "B2路");
        assertEquals("B2", opened(s2, BusWaitActivity.class).getStringExtra("lineNo"));
        // Both picks are now in this city's history in the order they were made, station first,
        // then line.
        assertEquals(asList("黄河路", "B2路"), names("410100"));
        // The picks are also logged as events under the umeng tag: the station by its name, the
        // line by its number.
        String log = ShadowLog.getLogsForTag("umeng").toString();
        assertTrue(log, log.contains("event searchStation: 黄河路") && log.contains("event searchLine: B2"));
    }

    @Test
    public void eachSearchShowsItsOwnResultsOnlyEvenWhenItsLineRequestFails() {
        SearchActivity s = search("郑州市", "410100");
        ListView list = list(s);
        // The first query must settle on its own results before the next ones are typed.
        type(s, "2");
        assertTrue(until(() -> texts(list).contains("2路")));
        type(s, "路"); // its stations are asked for
        type(s, "2"); // before they come
        // Once the late answer for 路 has had time to arrive, every row must still contain 2, so a
        // reply to an earlier query must not overwrite a later query's list.
        pass(1000);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found.add(((SearchInfo) list.getAdapter().getItem(i)).getName());
        }
        assertTrue(found.toString(), found.size() > 0 && found.stream().allMatch(n -> n.contains("2")));
        // The line request URL is a mutable static. Pointing it at line/none, which is not among
        // BusServer's routes and so gets a 404, makes the line half of the next search fail while
        // its station half still answers.
        String lines = ServerURL.url_getAllLines;
        ServerURL.url_getAllLines = ServerURL.HOST + "/gjx/api/line/none";
        try {
            type(s, "黄河");
            assertTrue(until(() -> texts(list).contains("黄河路")));
            pass(1000);
        } finally {
            ServerURL.url_getAllLines = lines;
        }
        // With the line request failed, the 2路 rows from the previous query must be gone, not left
        // beside 黄河路.
        assertFalse(texts(list).toString(), texts(list).contains("2路"));
    }

    @Test
    public void emptyBoxShowsTheCitysHistoryNewestFirstWhichOpensAndDeletes() {
        // Rows go straight into FinalDb. B2路 is saved last with type 0 and opens BusWaitActivity
        // below. 王城广场 belongs to 410300, so it must not show in this 410100 search.
        save(1, "黄河路", "410100");
        save(1, "王城广场", "410300");
        save(0, "B2路", "410100");
        SearchActivity s = search("郑州市", "410100");
        ListView list = list(s);
        // Typing and then clearing the box brings up the history, newest first, with a 清除历史记录 row
        // at the end.
        type(s, "路");
        type(s, "");
        assertTrue(until(() -> texts(list).equals(asList("B2路", "黄河路", "清除历史记录"))));
        // The first row is the newest, B2路, and opening it passes the name with 路 in the lineName
        // extra.
        list.getChildAt(0).performClick();
        assertEquals("B2路", opened(s, BusWaitActivity.class).getStringExtra("lineName"));
        // The delete icon on the second row removes 黄河路 from both the list and the database.
        list.getChildAt(1).findViewById(R.id.imageView_delete).performClick();
        assertTrue(until(() -> texts(list).equals(asList("B2路", "清除历史记录"))));
        assertEquals(asList("B2路"), names("410100"));
        // 清除历史记录 is now at position 1. It clears this city's history only, leaving 王城广场 under
        // 410300.
        list.getChildAt(1).performClick();
        assertTrue(until(() -> list.getChildCount() == 0));
        assertTrue(names("410100").isEmpty());
        assertEquals(asList("王城广场"), names("410300"));
    }

    @Test
    public void voiceFailsWithoutSpeechThenRetriesAndSearchesTheHeardLine() throws Exception {
        // Kept so that finally can restore it, or clear it if it was unset, and the voice words
        // set here do not leak into other tests.
        String heard = System.getProperty(V);
        try {
            // With empty speech, recognition fails and the popup's first text becomes 解析失败.
            System.setProperty(V, "");
            SearchActivity s = search("洛阳市", "410300");
            EditText box = (EditText) s.findViewById(R.id.et_inputLine);
            s.findViewById(R.id.btn_voice).performClick();
            PopupWindow popup = popup(s);
            assertTrue(popup.isShowing());
            pass(2500);
            assertEquals("解析失败", texts(popup.getContentView()).get(0));
            // Tapping the popup's image retries with the new words. Chinese numerals come back as
            // digits (五路 gives 5路); the text fills the box, closes the popup and runs a search
            // whose adapter is a SearchResultAdapter.
            System.setProperty(V, "五路");
            popup.getContentView().findViewById(R.id.img_dialog).performClick();
            pass(2500);
            assertEquals("5路", "" + box.getText());
            assertFalse(popup.isShowing());
            assertTrue(until(() -> list(s).getAdapter() instanceof SearchResultAdapter
                    && texts(list(s)).equals(asList("5路"))));
            // The second voice search starts from an empty box and must turn 八十三路 into 83路, so
            // tens are converted, not only single digits.
            box.setText("");
            System.setProperty(V, "八十三路");
            s.findViewById(R.id.btn_voice).performClick();
            pass(2500);
            assertEquals("83路", "" + box.getText());
        } finally {
            if (heard == null) {
                System.clearProperty(V);
            } else {
                System.setProperty(V, heard);
            }
        }
    }

    private static SearchActivity search(String cityName, String cityNo) {
        // The city name and number go to MainActivity, and the search screen is built from the
        // intent its keyword field starts, so the city arrives the way the app passes it.
        MainActivity main = AppDriver.open(MainActivity.class, null, cityName, cityNo);
        main.findViewById(R.id.line_keyword).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        pass(200);
        return s;
    }

    private static Intent opened(Activity a, Class<?> c) {
        // Takes the next started intent off the activity and checks that it targets class c; a
        // second call would see the start after it.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView_result);
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_inputLine)).setText(text);
    }

    private static void pick(ListView list, String text) {
        // The index of the text in texts(list) is used both as the child view's index and as the
        // position and id.
        int i = texts(list).indexOf(text);
        list.performItemClick(list.getChildAt(i), i, i);
    }

    private static void save(int type, String name, String cityNo) {
        SearchInfo si = new SearchInfo();
        si.setType(type);
        si.setName(name);
        // The value is the name without 路, so B2路 is stored with value B2, matching the lineNo
        // that a line pick sends.
        si.setValue(name.replace("路", ""));
        si.setCityNo(cityNo);
        db().save(si);
    }

    private static List<String> names(String cityNo) {
        List<String> out = new ArrayList<>();
        // Keeps findAll's order, which the first test expects to be save order (黄河路 before B2路).
        for (SearchInfo si : db().findAll(SearchInfo.class, null)) {
            if (cityNo.equals(si.getCityNo())) {
                out.add(si.getName());
            }
        }
        return out;
    }

    private static FinalDb db() {
        // The tests read and write the history through this FinalDb built on the Robolectric
        // application.
        return FinalDb.create(RuntimeEnvironment.getApplication());
    }

    private static PopupWindow popup(Activity a) throws Exception {
        // The voice popup lives in RecordUtil's private dialog field and is read by reflection
        // from the instance getInstance(a) returns.
        Field f = RecordUtil.class.getDeclaredField("dialog");
        f.setAccessible(true);
        return (PopupWindow) f.get(RecordUtil.getInstance(a));
    }
}
