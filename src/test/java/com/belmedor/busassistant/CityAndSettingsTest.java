package com.belmedor.busassistant;

import static com.belmedor.busassistant.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.*;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import com.belmedor.busassistant.activity.*;
import com.belmedor.busassistant.fragment.HomeFragment;
import com.belmedor.busassistant.info.*;
import com.belmedor.busassistant.receiver.PushReceiver;
import com.belmedor.busassistant.util.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

/** City, settings, update, About, terms, feedback, messages, exit, network. */
public class CityAndSettingsTest extends AppTest {
    private static final List<String> TERMS = Arrays.asList("服务条款", "隐私政策", "用户协议");
    private final Context app = RuntimeEnvironment.getApplication();
    private final CollectRms crm = new CollectRms(app);

    private static String shown(Object o) {
        return String.join("|", texts(o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o));
    }

    private ActivityController<MainActivity> main() {
        crm.setSelectCity(new ServiceInfo("郑州市", "410100", "", "", "0"));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static View dialog(String text) {
        View[] d = new View[1];
        assertTrue(text, until(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) {
                View v = x.getWindow().getDecorView();
                if (x.isShowing() && shown(v).contains(text)) d[0] = v;
            }
            return d[0] != null;
        }));
        return d[0];
    }

    /** Runs the action while the update check is answered with a file that is not JSON. */
    private static void updateNotJson(Runnable action) {
        String update = ServerURL.url_update;
        ServerURL.url_update = ServerURL.HOST + "/gjx/files/busassistant.apk";
        try {
            action.run();
        } finally {
            ServerURL.url_update = update;
        }
    }

    private static void toast(String text) {
        assertTrue(text, until(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void tapRow(View root, String text) {
        View v = find(root, text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        ListView list = (ListView) v.getParent();
        list.performItemClick(v, list.getPositionForView(v), 0);
    }

    private static View home() {
        return ((HomeFragment) HomeFragment.evevt).getView();
    }

    @Test
    public void cityListFiltersAndPicksLocatedCity() {
        fix("112.43,34.644"); // by 王城广场
        MainActivity m = main().get();
        assertTrue(until(() -> LocationUtil.isLocation));
        m.findViewById(R.id.tv_city).performClick();
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        CityListActivity list = Robolectric.buildActivity(CityListActivity.class, i).setup().get();
        assertTrue(until(() -> shown(list).endsWith("郑州市|定位城市|洛阳市|全部城市|L|洛阳市|Z|郑州市")));
        EditText search = list.findViewById(R.id.editText);
        search.setText("zhengz");
        assertTrue(until(() -> shown(list).endsWith("全部城市|Z|郑州市")));
        search.setText("洛");
        assertTrue(until(() -> shown(list).endsWith("全部城市|L|洛阳市")));
        list.findViewById(R.id.city_gps_layout).performClick();
        shadowOf(m).receiveResult(i, shadowOf(list).getResultCode(), null);
        assertTrue(until(() -> shown(home()).matches("洛阳市\\|.*王城广场.*")));
    }

    @Test
    public void unservedCityRefusedRowTapSelects() {
        LocationUtil.geoPointGCJ02 = new LonLatInfo(114.3486, 34.7917); // 开封府
        CityListActivity list = open(CityListActivity.class, null, "郑州市", "410100");
        assertTrue(until(() -> shown(list).contains("开封市|全部城市|L|洛阳市|Z|郑州市")));
        list.findViewById(R.id.city_gps_layout).performClick();
        toast("暂不支持该城市");
        assertFalse(list.isFinishing());
        tapRow(list.findViewById(R.id.listView), "洛阳市");
        assertTrue(list.isFinishing() && shadowOf(list).getResultCode() == Activity.RESULT_OK);
        assertEquals("410300", crm.getSelectCity().getCityNo());
    }

    @Test
    public void fixInOtherCityPromptsSwitch() {
        fix("112.43,34.644");
        main();
        click(dialog("检测到当前为:洛阳市,是否切换"), "确定");
        assertTrue(until(() -> shown(home()).matches("洛阳市\\|.*王城广场.*")));
    }

    @Test
    public void settingsSaveVoiceAndSpeaker() {
        SettingActivity s = open(SettingActivity.class, null, "郑州市", "410100");
        s.findViewById(R.id.swit1).performClick();
        assertFalse(crm.loadConfigData("voice", true));
        s.findViewById(R.id.layout_item2).performClick();
        tapRow(dialog("情感男声"), "情感男声");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3", crm.loadData("voicer"));
        AppContext.mSpeechSynthesizer.speak("你好");
        assertTrue(ShadowLog.getLogsForTag("TTS").stream().anyMatch(l -> l.msg.equals("speak[3]: 你好")));
    }

    @Test
    public void updateCheckDownloadAndInstall() {
        SettingActivity s = open(SettingActivity.class, null, "郑州市", "410100");
        View check = s.findViewById(R.id.layout_item3);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo own = pm.getInternalMutablePackageInfo(app.getPackageName());
        for (String installed : new String[]{"2.0.0", "10.0.0"}) { // the server has 2.0.0
            own.versionName = installed;
            check.performClick();
            toast("已是最新版本");
            ShadowToast.reset();
        }
        updateNotJson(() -> {
            check.performClick();
            pass(500);
        });
        assertNull(ShadowToast.getLatestToast());
        own.versionName = "1.0.0";
        own.signatures = new Signature[]{new Signature("0a")};
        check.performClick();
        click(dialog("版本升级"), "确定");
        toast("安装失败");
        pm.setPackageArchiveInfo(Environment.getExternalStorageDirectory() + "/tmbus_updata.apk", own);
        check.performClick();
        click(dialog("版本升级"), "确定");
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(until(() -> shadowOf(s).peekNextStartedActivity() != null));
        assertTrue(p.getProgress() == 100 && !p.isShowing());
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals("content://com.belmedor.busassistant.provider/external/tmbus_updata.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test
    public void mainScreenOffersOnlyANewerVersionAndSkipsAReplyThatIsNotJson() {
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.versionName = "10.0.0"; // the server has 2.0.0
        main();
        pass(1000);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> shown(d.getWindow().getDecorView()).contains("版本升级")));
        updateNotJson(() -> {
            main();
            pass(1000);
        });
        own.versionName = "1.9.0";
        main();
        dialog("版本升级");
    }

    @Test
    public void aboutAndTerms() throws Exception {
        LoadingActivity guide = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(until(() -> guide.findViewById(R.id.cb_check) != null));
        TextView box = guide.findViewById(R.id.cb_check);
        ClickableSpan[] links = ((Spanned) box.getText()).getSpans(0, 99, ClickableSpan.class);
        for (int k = 0; k < 2; k++) {
            links[k].onClick(box);
            clause(guide, TERMS.get(k + 1));
        }
        assertTrue(shown(open(AboutActivity.class, null, "郑州市", "410100")).contains("公交行|版本:1.0.0"));
        MainActivity m = main().get();
        for (String title : TERMS) {
            click(m.getWindow().getDecorView(), title);
            clause(m, title);
        }
    }

    private void clause(Activity from, String title) throws Exception {
        ClauseActivity c = next(from, ClauseActivity.class);
        String asset = new String[]{"", "yinsi_", "user_"}[TERMS.indexOf(title)] + "agreement.txt";
        String text = new Scanner(app.getAssets().open(asset), "UTF-8").useDelimiter("\\A").next();
        assertTrue(shown(c), shown(c).endsWith(title + "|" + text));
    }

    @Test
    public void feedbackCheckedAndSent() {
        MainActivity m = main().get();
        click(m.getWindow().getDecorView(), "帮助与反馈");
        FeedBackActivity f = next(m, FeedBackActivity.class);
        f.findViewById(R.id.tv_submit).performClick();
        toast("反馈内容不能为空");
        EditText content = f.findViewById(R.id.et_content);
        content.setText(String.join("", Collections.nCopies(500, "车")));
        content.getText().insert(0, "快"); // at the start of a full field
        assertEquals(500, content.length());
        content.getText().replace(0, 500, "车太少"); // the whole text replaced
        assertEquals("车太少", content.getText().toString());
        ((EditText) f.findViewById(R.id.et_content)).setText("车太少");
        for (String phone : new String[]{"1380013800", "13800138000"}) {
            ((EditText) f.findViewById(R.id.et_phone)).setText(phone);
            f.findViewById(R.id.tv_submit).performClick();
            toast(phone.length() < 11 ? "手机号格式不正确" : "提交成功");
        }
        assertTrue(f.isFinishing());
        f.findViewById(R.id.tv_qq).performClick();
        assertEquals("123456789", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushedMessagesBadgeListDelete() throws Exception {
        ActivityController<MainActivity> c = main();
        View badge = home().findViewById(R.id.unread_address_number);
        for (String text : new String[]{"m1", "m2", "m3"}) {
            app.sendBroadcast(new Intent(PushReceiver.ACTION).putExtra(PushReceiver.EXTRA_MESSAGE, text));
            pass(100);
            Thread.sleep(1000); // the dates keep whole seconds
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        home().findViewById(R.id.btn_msg).performClick();
        ListView lv = next(c.get(), MessageActivity.class).findViewById(R.id.listview);
        pass(100);
        String date = "\\|[-: \\d]+";
        assertTrue(shown(lv).matches("m3" + date + "\\|m2" + date + "\\|m1" + date));
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        click(dialog("是否删除此消息?"), "确定");
        pass(100);
        assertTrue(shown(lv).matches("m2" + date + "\\|m1" + date));
        c.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void secondBackExits() {
        MainActivity m = main().get();
        click(m.getWindow().getDecorView(), "设置");
        SettingActivity s = next(m, SettingActivity.class);
        crm.saveData("cityArray", "[]");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        m.dispatchKeyEvent(back);
        toast("再按一次退出");
        m.dispatchKeyEvent(back);
        assertTrue(m.isFinishing() && s.isFinishing());
        assertNull(crm.loadData("cityArray"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void networkChangeReachesHome() {
        main();
        int[] got = {-2};
        HomeFragment.evevt = net -> got[0] = net;
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        pass(100);
        assertTrue(got[0] >= 0);
    }
}
