/*
 * Drives the account screens under Robolectric against a running server whose base URL comes from
 * the busassistant.server system property. Tests open MainActivity on its More tab and click
 * through the screens; next() turns the last started intent into a real activity. Toasts and
 * fields that depend on server answers are polled with AppDriver.until. Codes the server prints to
 * System.out are teed into LOG at class start and read back by logged(), so registration and
 * password reset can be completed. account() and post() talk to the server directly to create
 * users and inspect their state.
 */
package com.belmedor.busassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.activity.ForgotPwdActivity;
import com.belmedor.busassistant.activity.LoginOneActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.UserInfoEditActivity;
import com.belmedor.busassistant.activity.UserInfoOneActivity;
import com.belmedor.busassistant.util.UserInfoUtils;

import com.foamtrace.photopicker.PhotoPickerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

/** Login, register, forgotten password, profile, avatar, logout and deletion, daily sign-in. */
public class AccountTest extends AppTest {
    /** What the server writes to System.out: its stand-in SMS gateway and image codes. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * The console stream as it was before captureLog; the tee writes through to it and restoreOut
     * puts it back.
     */
    private static final PrintStream OUT = System.out;
    /** The intent of the last screen opened by next(). */
    private static Intent asked;

    @BeforeClass
    public static void captureLog() {
        // Every byte printed during the class goes to both the console and LOG, and the
        // PrintStream autoflushes. LOG is never cleared, so it builds up across all tests and
        // logged() has to pick the latest match.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                OUT.write(b);
                LOG.write(b);
            }

            // Overriding the bulk write as well keeps array writes from falling back to one
            // write(int) call per byte.
            public void write(byte[] b, int off, int len) {
                OUT.write(b, off, len);
                LOG.write(b, off, len);
            }
        }, true));
    }

    @AfterClass
    public static void restoreOut() {
        // Without this, test classes run later in the same JVM would keep teeing into LOG.
        System.setOut(OUT);
    }

    @Test
    public void loginChecksThePhoneAndPasswordThenMoreShowsTheUser() {
        // The account already exists on the server before the app runs, so only the login screen
        // is under test.
        account("13800000001", "pw1111", "小明");
        MainActivity main = more();
        assertEquals("立即登录", text(main, R.id.tv_user));
        main.findViewById(R.id.img_user).performClick();
        LoginOneActivity login = next(main, LoginOneActivity.class);
        // The first three toasts are asserted straight after the click with no polling, so they
        // come from checks the screen makes before any request. 12345678901 fails the phone check
        // and 13800000001 passes it.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "12345678901");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("手机号不合法，请重新输入", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "13800000001");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A wrong password is only refused once the server answers, so its toast is polled for.
        type(login, R.id.et_pwd, "wrong");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(login, R.id.et_pwd, "pw1111");
        login.findViewById(R.id.login_btn).performClick();
        // Success finishes the login screen. More shows the user only after it pauses and resumes
        // in back().
        assertTrue(AppDriver.until(() -> login.isFinishing()));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        back(main);
        assertTrue(AppDriver.until(() -> "小明".equals(text(main, R.id.tv_user))));
        // A new account's points start at 0, and More shows them as +0.
        assertEquals("+0", text(main, R.id.tv_jf));
        assertEquals("13800000001", UserInfoUtils.getSington(main).getUserModel().getUserTelphone());
    }

    @Test
    public void registerAsksImageThenSmsCodeAndLogsTheNewUserIn() {
        MainActivity main = more();
        // With no user logged in, the 签到 row also leads to the login screen.
        main.findViewById(R.id.item_qd).performClick();
        LoginOneActivity login = next(main, LoginOneActivity.class);
        login.findViewById(R.id.btn_register).performClick();
        // The register button starts another LoginOneActivity. Its title 注册 shows it is in
        // register mode, and the test waits for its image code picture before typing.
        LoginOneActivity reg = next(login, LoginOneActivity.class);
        assertEquals("注册", text(reg, R.id.tvTitle));
        assertTrue(AppDriver.until(() -> ((ImageView) reg.findViewById(R.id.img_code)).getDrawable() != null));
        type(reg, R.id.et_phone, "13800000002");
        // An image code the server did not issue is refused before the logged one is tried.
        type(reg, R.id.et_image_code, "0000");
        reg.findViewById(R.id.btn_yzm).performClick();
        assertTrue(AppDriver.until(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(reg, R.id.et_image_code, logged("image code "));
        reg.findViewById(R.id.btn_yzm).performClick();
        assertTrue(AppDriver.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
        // After a successful send the code button stays disabled, so a second request cannot be
        // made at once.
        assertFalse(reg.findViewById(R.id.btn_yzm).isEnabled());
        type(reg, R.id.et_code, logged("SMS to 13800000002: 您的验证码是"));
        type(reg, R.id.et_pwd, "pw2222");
        type(reg, R.id.et_nickName, "小红2");
        reg.findViewById(R.id.login_btn).performClick();
        // Nickname, sex and agreement are checked on the screen, each without a request: first a
        // digit in the name is refused, then the unticked agreement box.
        assertEquals("昵称中不能包含特殊字符和数字!", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_nickName, "小红");
        reg.findViewById(R.id.radio_female).performClick();
        reg.findViewById(R.id.login_btn).performClick();
        assertEquals("请同意服务协议", ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.ckb_ok).performClick();
        reg.findViewById(R.id.login_btn).performClick();
        // Registering finishes both the register screen and the login screen beneath it, and
        // leaves the new user logged in.
        assertTrue(AppDriver.until(() -> reg.isFinishing() && login.isFinishing()));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        back(main);
        assertTrue(AppDriver.until(() -> "小红".equals(text(main, R.id.tv_user))));
        // Choosing female is stored as sex 0.
        assertEquals(0, UserInfoUtils.getSington(main).getUserModel().getUserSex());
    }

    @Test
    public void forgottenPasswordIsResetWithImageAndSmsCodes() {
        account("13800000003", "old333", "小刚");
        MainActivity main = more();
        // The points label also opens login when no one is logged in.
        main.findViewById(R.id.tv_jf).performClick();
        LoginOneActivity login = next(main, LoginOneActivity.class);
        login.findViewById(R.id.txt_forgot).performClick();
        ForgotPwdActivity forgot = next(login, ForgotPwdActivity.class);
        assertTrue(AppDriver.until(() -> ((ImageView) forgot.findViewById(R.id.img_code)).getDrawable() != null));
        type(forgot, R.id.et_phone, "13800000099");
        // The image code is typed only once. The second send below reuses it after the server
        // refused the unregistered phone 13800000099.
        type(forgot, R.id.et_image_code, logged("image code "));
        forgot.findViewById(R.id.btn_yzm).performClick();
        assertTrue(AppDriver.until(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast())));
        type(forgot, R.id.et_phone, "13800000003");
        forgot.findViewById(R.id.btn_yzm).performClick();
        assertTrue(AppDriver.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast())));
        type(forgot, R.id.et_code, logged("SMS to 13800000003: 您的验证码是"));
        type(forgot, R.id.et_pwd, "new333");
        forgot.findViewById(R.id.btn_reset).performClick();
        assertTrue(AppDriver.until(() -> forgot.isFinishing()));
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        // The login screen stays open under the reset screen, so the test types into it again. The
        // old password is now refused.
        type(login, R.id.et_phone, "13800000003");
        type(login, R.id.et_pwd, "old333");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(login, R.id.et_pwd, "new333");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.until(() -> login.isFinishing()));
    }

    @Test
    public void profileShowsTheServersUserAndSavesEditedNicknameAndSex() {
        // loggedIn registers with sex=0, which the profile shows as 女.
        MainActivity main = loggedIn("13800000004", "小李");
        UserInfoOneActivity p = profile(main);
        assertEquals("小李", text(p, R.id.user_info_nickName));
        assertEquals("女", text(p, R.id.user_info_sex));
        p.findViewById(R.id.user_info_nickName_ll).performClick();
        UserInfoEditActivity edit = next(p, UserInfoEditActivity.class);
        // A one-character nickname is refused on the edit screen by the 2~10 length rule, before
        // anything is saved.
        type(edit, R.id.edit_user_info_edit, "李");
        edit.findViewById(R.id.user_info_edit_save).performClick();
        assertEquals("昵称长度在2~10", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_user_info_edit, "李四");
        edit.findViewById(R.id.user_info_edit_save).performClick();
        // Each edit screen returns its value as an activity result, which result() hands to the
        // profile. Nothing reaches the server until 保存 is pressed.
        result(p, edit);
        p.findViewById(R.id.user_info_sex_ll).performClick();
        edit = next(p, UserInfoEditActivity.class);
        edit.findViewById(R.id.edit_user_info_rb_male).performClick();
        edit.findViewById(R.id.user_info_edit_save).performClick();
        result(p, edit);
        assertEquals("李四", text(p, R.id.user_info_nickName));
        AppDriver.click(p.getWindow().getDecorView(), "保存");
        assertTrue(AppDriver.until(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast())));
        // A second profile screen loads from the server again, so it shows the saved values rather
        // than the edited screen's copy.
        UserInfoOneActivity again = profile(main);
        assertEquals("李四", text(again, R.id.user_info_nickName));
        assertEquals("男", text(again, R.id.user_info_sex));
        back(main);
        assertEquals("李四", text(main, R.id.tv_user));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's mode: the picker decodes the pictures it lists
    public void avatarIsPickedUploadedAndShownFromTheServer() throws Exception {
        MainActivity main = loggedIn("13800000005", "小王");
        // Inserting a MediaStore row yields a file path in its DATA column. A real 8×8 red PNG is
        // then written there, so the picker has a decodable picture to list.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Cursor c = main.getContentResolver().query(main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File pic = new File(c.getString(0));
        c.close();
        // The path handed out by the media store may sit in a directory that does not exist yet.
        pic.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(pic);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        UserInfoOneActivity p = profile(main);
        p.findViewById(R.id.user_info_head_img).performClick();
        PhotoPickerActivity picker = next(p, PhotoPickerActivity.class);
        // The picker shows the file name in a view whose parent is the list row. Clicking that row
        // at its own position selects the picture, and the picker then finishes with it.
        View picture = (View) AppDriver.find(picker.getWindow().getDecorView(), pic.getName()).getParent();
        ListView list = (ListView) picture.getParent();
        list.performItemClick(picture, list.getPositionForView(picture), 0);
        result(p, picker);
        assertTrue(AppDriver.until(() -> "更新成功！".equals(ShadowToast.getTextOfLatestToast())));
        String icon = UserInfoUtils.getSington(main).getUserModel().getUserIcon();
        // The server stores avatars under /gjx/files/avatar/ as two numbers joined by a dash. The
        // picture is uploaded unchanged, byte for byte.
        assertTrue(icon, icon.matches(".*/gjx/files/avatar/\\d+-\\d+\\.png"));
        assertTrue(Arrays.equals(read(new FileInputStream(pic)), read(new URL(icon).openStream())));
        back(main);
        ImageView more = (ImageView) main.findViewById(R.id.img_user);
        // More's avatar is loaded from the server URL. A width of 8 shows it is the uploaded
        // picture rather than a default image.
        assertTrue(AppDriver.until(() -> ((BitmapDrawable) more.getDrawable()).getBitmap().getWidth() == 8));
    }

    @Test
    public void inCityModeBackAsksBeforeLeavingAnIncompleteProfile() {
        MainActivity main = loggedIn("13800000011", "小周");
        // When started directly with where=1, the profile asks for confirmation on back instead of
        // finishing.
        UserInfoOneActivity p = Robolectric.buildActivity(UserInfoOneActivity.class,
                new Intent(main, UserInfoOneActivity.class).putExtra("where", 1)).setup().get();
        AppDriver.pass(500);
        // Both halves of the key press are dispatched, as a real back press would deliver them.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(p.isFinishing());
        confirm("信息不完整确定返回?");
        assertTrue(p.isFinishing());
        // Leaving after the warning reports result code 3 to the caller.
        assertEquals(3, shadowOf(p).getResultCode());
    }

    @Test
    public void logoutForgetsTheUserAndDeletionRemovesItFromTheServer() {
        MainActivity main = loggedIn("13800000006", "小赵");
        UserInfoOneActivity p = profile(main);
        // Logging out clears only the local user. The same account is logged into again below
        // before it is deleted.
        p.findViewById(R.id.bt_out_login).performClick();
        confirm("确定退出登录？");
        assertTrue(p.isFinishing());
        back(main);
        assertEquals("立即登录", text(main, R.id.tv_user));
        login(main, "13800000006");
        UserInfoOneActivity deleted = profile(main);
        AppDriver.click(deleted.getWindow().getDecorView(), "注销");
        confirm("注销须知：");
        assertTrue(AppDriver.until(() -> deleted.isFinishing()));
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoUtils.getSington(main).isLogin());
        // A login with the deleted phone now gets 用户不存在 from the server.
        assertTrue(post("user/login", "username=13800000006&password=pw").contains("用户不存在"));
    }

    @Test
    public void dailySignInOnMoreIsDoneOncePerDayAndAddsPoints() {
        MainActivity main = loggedIn("13800000007", "小孙");
        assertTrue(AppDriver.until(() -> "未签到".equals(text(main, R.id.tv_qd))));
        main.findViewById(R.id.img_qd).performClick(); // the round icon takes the tap in the row
        assertTrue(AppDriver.until(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("已签到", text(main, R.id.tv_qd));
        // Once signed in, the row stops taking taps, so a second sign-in on the same day cannot be
        // started from it.
        assertFalse(main.findViewById(R.id.item_qd).isClickable());
        back(main);
        assertTrue(AppDriver.until(() -> "已签到".equals(text(main, R.id.tv_qd))));
        // The server's login answer carries the points as curscroe, and a single sign-in makes
        // them 5.
        assertTrue(post("user/login", "username=13800000007&password=pw").contains("\"curscroe\":5"));
    }

    // ---- helpers

    /** A new user on the server, logged in through the login screen that More opens; More is shown. */
    private static MainActivity loggedIn(String phone, String nickname) {
        // Every account made here has the password pw, which login() types.
        account(phone, "pw", nickname);
        MainActivity main = more();
        login(main, phone);
        return main;
    }

    /**
     * Opens login from the avatar, signs in with password pw, then pauses and resumes More so it
     * shows the user.
     */
    private static void login(MainActivity main, String phone) {
        main.findViewById(R.id.img_user).performClick();
        LoginOneActivity login = next(main, LoginOneActivity.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, "pw");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.until(() -> login.isFinishing()));
        back(main);
    }

    /** The profile opened from More's 个人信息 row, loaded from the server. */
    private static UserInfoOneActivity profile(MainActivity main) {
        main.findViewById(R.id.item_personinfo).performClick();
        UserInfoOneActivity p = next(main, UserInfoOneActivity.class);
        // The phone is read from the locally stored user. Once the profile field shows it, the
        // server's profile has loaded.
        String phone = UserInfoUtils.getSington(main).getUserModel().getUserTelphone();
        assertTrue(AppDriver.until(() -> phone.equals(text(p, R.id.user_info_username))));
        return p;
    }

    /** Hands the started screen's result back to the screen that started it. */
    private static void result(Activity from, Activity started) {
        // asked is the intent captured by the latest next(). This call must therefore follow the
        // next() that opened started, with no other next() in between.
        assertTrue(started.isFinishing());
        shadowOf(from).receiveResult(asked, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        // Gives the result handler, and any request it starts, time to run.
        AppDriver.pass(200);
    }

    /** Presses 确定 on the shown dialog holding the text. */
    private static void confirm(String text) {
        // Only the most recent dialog is checked, and the text must be one of the texts it shows.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(d).contains(text));
        AppDriver.click(d, "确定");
        AppDriver.pass(200);
    }

    /** The main screen of a returning user in 郑州市, on its More tab. */
    private static MainActivity more() {
        // Opens the app as a returning user in 郑州市 (city number 410100); radio1 is the More tab.
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        main.findViewById(R.id.radio1).performClick();
        AppDriver.pass(300);
        return main;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Pops the intent the screen started most recently and checks that it targets the expected
        // class. It then builds that activity through create, start and resume, and keeps the
        // intent in asked for result().
        asked = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), asked.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, asked).setup().get();
        AppDriver.pass(200);
        return a;
    }

    /** The user comes back to the screen (it pauses and resumes). */
    private static void back(Activity a) {
        // Pausing and resuming through the instrumentation runs the screen's onPause and onResume,
        // so anything the screen reloads on resume is refreshed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        AppDriver.pass(200);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text in one step instead of typing it key by key.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The last code the server logged after the given text, e.g. "image code " or "SMS to 138...: 您的验证码是". */
    private static String logged(String before) {
        // The before text is matched literally, then an optional "key = " token, then the captured
        // word. For example, with a log line "image code k7 = AB12", logged("image code ") skips
        // "k7 = " and returns AB12. The loop keeps the last match, so the newest code wins; null
        // is returned when nothing matches.
        Matcher m = Pattern.compile(Pattern.quote(before) + "(?:\\S+ = )?(\\w+)").matcher(new String(LOG.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A user registered on the server directly (image code, SMS code, register). */
    private static void account(String phone, String password, String nickname) {
        // The cptid value is cut out of the JSON answer by a regex over the whole string. The
        // image code logged for that cptid is then sent with the phone to request a registration
        // SMS.
        String cptid = post("user/imageCode", "").replaceAll(".*\"cptid\":\"([^\"]+)\".*", "$1");
        post("user/sendCode", "telphone=" + phone + "&actionName=-register&cptid=" + cptid + "&vcode=" + logged("image code " + cptid + " = "));
        // The SMS code logged for this phone completes registration with sex 0. Only the nickname
        // is URL-encoded, as it is the field holding Chinese characters.
        post("user/register", "telphone=" + phone + "&password=" + password + "&yzm=" + logged("SMS to " + phone + ": 您的验证码是")
                + "&sex=0&nickname=" + Uri.encode(nickname));
    }

    /** The server's answer to a form POST under /gjx/api/. */
    private static String post(String path, String form) {
        try {
            // The base URL comes from the busassistant.server system property. Asking for output
            // makes the request a POST that carries the form body.
            URLConnection c = new URL(System.getProperty("busassistant.server") + "/gjx/api/" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Network errors fail the test with the cause attached, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the stream one byte at a time until read returns -1 at its end.
        for (int n; (n = in.read()) >= 0; ) {
            out.write(n);
        }
        return out.toByteArray();
    }
}
