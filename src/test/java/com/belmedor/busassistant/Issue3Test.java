package com.belmedor.busassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.activity.*;
import com.belmedor.busassistant.fragment.HomeFragment;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.ServiceInfo;
import com.belmedor.busassistant.receiver.PushReceiver;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Scanner;

/** Issue 3: city choice and prompt, settings with update, About and terms, feedback, messages, exit, network. */
@RunWith(RobolectricTestRunner.class)
public class Issue3Test {
    private static final String LUOYANG = "112.43,34.644"; // by 王城广场
    private final Context app = RuntimeEnvironment.getApplication();
    private final CollectRms crm = new CollectRms(app);

    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    /** Robolectric keeps the app's static fields between tests: a fresh process has none of them. */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{HttpUtils.class, FinalDb.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        LocationUtil.disposeLoction();
        LocationUtil.isLocation = false;
        Field first = LocationUtil.class.getDeclaredField("isFirstLocate");
        first.setAccessible(true);
        first.set(null, true);
    }

    private static String shown(View v) {
        return String.join("|", AppDriver.texts(v));
    }

    private static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /** The main screen of a returning user in 郑州市, with its controller. */
    private ActivityController<MainActivity> main() {
        crm.saveData("firstTime", "true");
        crm.saveData("version", "1.0.0");
        crm.setSelectCity(new ServiceInfo("郑州市", "410100", "", "", "0"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.pass(500);
        return c;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The shown dialog that says text, once it shows. */
    private static View dialog(String text) {
        View[] d = new View[1];
        assertTrue(text, AppDriver.until(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) {
                if (x.isShowing() && shown(x.getWindow().getDecorView()).contains(text)) {
                    d[0] = x.getWindow().getDecorView();
                }
            }
            return d[0] != null;
        }));
        return d[0];
    }

    private static void toast(String text) {
        assertTrue(text, AppDriver.until(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void tapRow(View root, String text) {
        View v = AppDriver.find(root, text);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        ListView list = (ListView) v.getParent();
        list.performItemClick(v, list.getPositionForView(v), 0);
    }

    private View home(MainActivity m) {
        return ((HomeFragment) HomeFragment.evevt).getView();
    }

    private void nearbyIn(MainActivity m, String city, String station) {
        assertEquals(city, crm.getSelectCity().getCityName());
        assertTrue(AppDriver.until(() -> shown(home(m)).contains(city + "|") && shown(home(m)).contains(station)));
    }

    @Test
    public void cityListFiltersAndPicksTheLocatedCityForTheMainScreen() {
        AppDriver.fix(LUOYANG);
        MainActivity m = main().get();
        assertTrue(AppDriver.until(() -> LocationUtil.isLocation));
        m.findViewById(R.id.tv_city).performClick();
        Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
        CityListActivity list = Robolectric.buildActivity(CityListActivity.class, i).setup().get();
        String all = "当前城市|郑州市|定位城市|洛阳市|全部城市|L|洛阳市|Z|郑州市";
        assertTrue(shown(list), AppDriver.until(() -> shown(list).endsWith(all)));
        EditText search = (EditText) list.findViewById(R.id.editText);
        search.setText("zhengz");
        assertTrue(AppDriver.until(() -> shown(list).endsWith("全部城市|Z|郑州市")));
        search.setText("洛");
        assertTrue(AppDriver.until(() -> shown(list).endsWith("全部城市|L|洛阳市")));
        list.findViewById(R.id.city_gps_layout).performClick();
        assertTrue(list.isFinishing());
        shadowOf(m).receiveResult(i, shadowOf(list).getResultCode(), null);
        nearbyIn(m, "洛阳市", "王城广场");
    }

    @Test
    public void unservedLocatedCityIsRefusedAndARowTapSelects() {
        LocationUtil.geoPointGCJ02 = new LonLatInfo(114.3486, 34.7917); // 开封府
        CityListActivity list = AppDriver.open(CityListActivity.class, null, "郑州市", "410100");
        assertTrue(AppDriver.until(() -> shown(list).contains("定位城市|开封市|全部城市|L|洛阳市|Z|郑州市")));
        list.findViewById(R.id.city_gps_layout).performClick();
        toast("暂不支持该城市");
        assertFalse(list.isFinishing());
        tapRow(list.findViewById(R.id.listView), "洛阳市");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("410300", crm.getSelectCity().getCityNo());
    }

    @Test
    public void fixInAnotherServedCityPromptsAndSwitches() {
        AppDriver.fix(LUOYANG);
        MainActivity m = main().get();
        AppDriver.click(dialog("检测到当前为:洛阳市,是否切换"), "确定");
        nearbyIn(m, "洛阳市", "王城广场");
    }

    @Test
    public void settingsSaveVoiceAndSpeakerWhichTheSpeechEngineUses() {
        SettingActivity s = AppDriver.open(SettingActivity.class, null, "郑州市", "410100");
        s.findViewById(R.id.swit1).performClick();
        assertFalse(crm.loadConfigData("voice", true));
        s.findViewById(R.id.layout_item2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        tapRow(d.getWindow().getDecorView(), "情感男声");
        assertFalse(d.isShowing());
        assertEquals("3", crm.loadData("voicer"));
        assertTrue(shown(s).contains("发音方式|情感男声"));
        AppContext.mSpeechSynthesizer.speak("你好");
        String said = ShadowLog.getLogsForTag("TTS").get(ShadowLog.getLogsForTag("TTS").size() - 1).msg;
        assertEquals("speak[3]: 你好", said);
    }

    @Test
    public void updateCheckSaysLatestOrDownloadsAndAsksToInstallOnlyTheAppsOwnPackage() {
        SettingActivity s = AppDriver.open(SettingActivity.class, null, "郑州市", "410100");
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.versionName = "2.0.0";
        s.findViewById(R.id.layout_item3).performClick();
        toast("已是最新版本");
        own.versionName = "1.0.0";
        own.signatures = new Signature[]{new Signature("0a0b0c")};
        s.findViewById(R.id.layout_item3).performClick();
        AppDriver.click(dialog("版本升级"), "确定");
        toast("安装失败");
        PackageInfo archive = new PackageInfo();
        archive.packageName = own.packageName;
        archive.signatures = own.signatures;
        String apk = Environment.getExternalStorageDirectory() + "/tmbus_updata.apk";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);
        s.findViewById(R.id.layout_item3).performClick();
        AppDriver.click(dialog("版本升级"), "确定");
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.until(() -> shadowOf(s).peekNextStartedActivity() != null));
        assertEquals(100, p.getProgress());
        assertFalse(p.isShowing());
        Intent install = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.belmedor.busassistant.provider/external/tmbus_updata.apk", install.getDataString());
    }

    @Test
    public void aboutShowsNameAndVersionAndTermsOpenFromMoreAndGuide() throws Exception {
        assertTrue(shown(AppDriver.open(AboutActivity.class, null, "郑州市", "410100")).contains("公交行|版本:1.0.0"));
        LoadingActivity guide = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(AppDriver.until(() -> guide.findViewById(R.id.cb_check) != null));
        TextView check = (TextView) guide.findViewById(R.id.cb_check);
        Spanned links = (Spanned) check.getText();
        for (ClickableSpan link : links.getSpans(0, links.length(), ClickableSpan.class)) {
            link.onClick(check);
        }
        clause(guide, "隐私政策", "yinsi_agreement.txt");
        clause(guide, "用户协议", "user_agreement.txt");
        MainActivity m = main().get();
        String[][] items = {{"服务条款", "agreement.txt"}, {"隐私政策", "yinsi_agreement.txt"}, {"用户协议", "user_agreement.txt"}};
        for (String[] item : items) {
            AppDriver.click(m.getWindow().getDecorView(), item[0]);
            clause(m, item[0], item[1]);
        }
    }

    private void clause(Activity from, String title, String asset) throws Exception {
        ClauseActivity c = next(from, ClauseActivity.class);
        InputStream in = app.getAssets().open(asset);
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertEquals(title, ((TextView) c.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(text, ((TextView) c.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void feedbackIsCheckedThenSentAndTheContactCopies() {
        MainActivity m = main().get();
        AppDriver.click(m.getWindow().getDecorView(), "帮助与反馈");
        FeedBackActivity f = next(m, FeedBackActivity.class);
        f.findViewById(R.id.tv_submit).performClick();
        toast("反馈内容不能为空");
        ((EditText) f.findViewById(R.id.et_content)).setText("早高峰车太少");
        ((EditText) f.findViewById(R.id.et_phone)).setText("1380013800");
        f.findViewById(R.id.tv_submit).performClick();
        toast("手机号格式不正确");
        ((EditText) f.findViewById(R.id.et_phone)).setText("13800138000");
        f.findViewById(R.id.tv_submit).performClick();
        toast("提交成功");
        assertTrue(f.isFinishing());
        f.findViewById(R.id.tv_qq).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushesShowTheBadgeAndListNewestFirstUntilRead() {
        ActivityController<MainActivity> c = main();
        MainActivity m = c.get();
        View badge = home(m).findViewById(R.id.unread_address_number);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        for (String text : new String[]{"第一条", "第二条", "第三条"}) {
            app.sendBroadcast(new Intent(PushReceiver.ACTION).putExtra(PushReceiver.EXTRA_MESSAGE, text));
            AppDriver.pass(1000);
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        home(m).findViewById(R.id.btn_msg).performClick();
        MessageActivity msgs = next(m, MessageActivity.class);
        ListView lv = (ListView) msgs.findViewById(R.id.listview);
        AppDriver.pass(100);
        assertTrue(shown(lv), shown(lv).matches("第三条\\|[-: \\d]+\\|第二条\\|[-: \\d]+\\|第一条\\|[-: \\d]+"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        AppDriver.click(dialog("是否删除此消息?"), "确定");
        AppDriver.pass(100);
        assertTrue(shown(lv), shown(lv).matches("第二条\\|[-: \\d]+\\|第一条\\|[-: \\d]+"));
        c.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void secondBackWithinThreeSecondsClosesEveryScreen() {
        MainActivity m = main().get();
        AppDriver.click(m.getWindow().getDecorView(), "设置");
        SettingActivity s = next(m, SettingActivity.class);
        crm.saveData("cityArray", "[]");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        toast("再按一次退出");
        AppDriver.pass(3100);
        ShadowToast.reset();
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        toast("再按一次退出");
        assertFalse(m.isFinishing());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(m.isFinishing() && s.isFinishing());
        assertNull(crm.loadData("cityArray"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void connectivityChangeReachesHome() {
        main();
        int[] got = {-2};
        HomeFragment.evevt = net -> got[0] = net;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.pass(100);
        assertTrue(got[0] >= 0);
    }
}
