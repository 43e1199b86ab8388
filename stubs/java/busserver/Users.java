// Stand-in for the app's bus server (a remote service): accounts kept in memory (image code, SMS code
// through a plain stand-in gateway that writes the code to System.out, register, login, password reset,
// profile, avatar, daily sign-in with points, deletion) and the feedback it receives.
package busserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class Users {
    static class User {
        String id, username, telphone, cardno = "", password, logintime = "", realname = "", sex, imgpath = "", nickname;
        int curscroe;
        transient String signDay;
    }

    private final Map<String, User> byPhone = new HashMap<>();
    private final Map<String, String> imageCodes = new HashMap<>(), smsCodes = new HashMap<>();
    final List<String[]> feedback = new ArrayList<>();
    private final Random random = new Random();
    private final int signPoints;
    private int nextId = 1;

    Users(int signPoints) {
        this.signPoints = signPoints;
    }

    static Map<String, Object> state(boolean ok, String message) {
        return Transit.map("state", ok, "message", message);
    }

    static Map<String, Object> result(String key, User u) {
        Map<String, Object> r = state(true, "成功");
        r.put("data", Transit.map(key, u));
        return r;
    }

    private User user(String phone) {
        return phone == null ? null : byPhone.get(phone);
    }

    private User userById(String id) {
        for (User u : byPhone.values()) if (u.id.equals(id)) return u;
        return null;
    }

    static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    synchronized Map<String, Object> imageCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        String cptid = UUID.randomUUID().toString();
        imageCodes.put(cptid, code.toString());
        System.out.println("[busserver] image code " + cptid + " = " + code);
        return Transit.map("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(Png.text(code.toString())), "cptid", cptid);
    }

    synchronized Map<String, Object> sendCode(String phone, String actionName, String cptid, String vcode) {
        String code = cptid == null ? null : imageCodes.get(cptid);
        if (code == null || !code.equalsIgnoreCase(vcode)) return state(false, "图形验证码错误");
        if (phone == null || phone.isEmpty()) return state(false, "请输入手机号");
        if ("-register".equals(actionName) && byPhone.containsKey(phone)) return state(false, "该手机号已注册");
        if ("-forgot".equals(actionName) && !byPhone.containsKey(phone)) return state(false, "该手机号未注册");
        imageCodes.remove(cptid);
        String sms = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, sms);
        System.out.println("[busserver] SMS to " + phone + ": 您的验证码是" + sms);
        return state(true, "发送成功");
    }

    synchronized Map<String, Object> register(String phone, String password, String yzm, String nickname, String sex) {
        if (phone == null || !smsCodes.containsKey(phone) || !smsCodes.get(phone).equals(yzm)) return state(false, "短信验证码错误");
        if (byPhone.containsKey(phone)) return state(false, "该手机号已注册");
        if (password == null || password.isEmpty()) return state(false, "请输入密码");
        smsCodes.remove(phone);
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.username = u.telphone = phone;
        u.password = password;
        u.nickname = nickname == null ? "" : nickname;
        u.sex = "1".equals(sex) ? "1" : "0";
        u.logintime = today("yyyy-MM-dd HH:mm:ss");
        byPhone.put(phone, u);
        return result("result", u);
    }

    synchronized Map<String, Object> resetPassword(String phone, String yzm, String password) {
        if (phone == null || !smsCodes.containsKey(phone) || !smsCodes.get(phone).equals(yzm)) return state(false, "短信验证码错误");
        if (!byPhone.containsKey(phone)) return state(false, "该手机号未注册");
        if (password == null || password.isEmpty()) return state(false, "请输入密码");
        smsCodes.remove(phone);
        byPhone.get(phone).password = password;
        return state(true, "密码重置成功");
    }

    synchronized Map<String, Object> login(String phone, String password) {
        User u = user(phone);
        if (u == null) return state(false, "用户不存在");
        if (!u.password.equals(password)) return state(false, "密码错误");
        u.logintime = today("yyyy-MM-dd HH:mm:ss");
        return result("result", u);
    }

    synchronized Map<String, Object> info(String phone) {
        User u = user(phone);
        return u == null ? state(false, "用户不存在") : result("result", u);
    }

    synchronized Map<String, Object> update(String phone, String nickname, String sex) {
        User u = user(phone);
        if (u == null) return state(false, "用户不存在");
        if (nickname != null) u.nickname = nickname;
        if (sex != null) u.sex = "0".equals(sex) ? "0" : "1";
        return state(true, "修改成功");
    }

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> cityInfo(String id) {
        User u = userById(id);
        if (u == null) return state(false, "用户不存在");
        Map<String, Object> r = result("customerInfo", u);
        ((Map<String, Object>) r.get("data")).put("attrs", Transit.map());
        return r;
    }

    synchronized Map<String, Object> updateCityInfo(String id, String realName, String cardNo, String sex) {
        User u = userById(id);
        if (u == null) return state(false, "用户不存在");
        if (realName != null) u.realname = realName;
        if (cardNo != null) u.cardno = cardNo;
        if (sex != null) u.sex = "0".equals(sex) ? "0" : "1";
        Map<String, Object> r = result("result", u);
        r.put("message", "修改成功");
        return r;
    }

    /** Stores the avatar under files and answers its path; "" when the phone or the file is unknown. */
    synchronized String icon(String phone, String fileName, byte[] data, Map<String, byte[]> files) {
        User u = user(phone);
        if (u == null || data == null) return "";
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".png";
        u.imgpath = "/gjx/files/avatar/" + u.id + "-" + System.currentTimeMillis() + ext;
        files.put(u.imgpath, data);
        return u.imgpath;
    }

    synchronized Map<String, Object> delete(String phone) {
        return byPhone.remove(phone == null ? "" : phone) == null ? state(false, "用户不存在") : state(true, "注销成功");
    }

    synchronized String haveSign(String phone) {
        User u = user(phone);
        return String.valueOf(u != null && today("yyyy-MM-dd").equals(u.signDay));
    }

    synchronized String sign(String phone) {
        User u = user(phone);
        if (u == null || today("yyyy-MM-dd").equals(u.signDay)) return "false";
        u.signDay = today("yyyy-MM-dd");
        u.curscroe += signPoints;
        return "true";
    }

    synchronized Map<String, Object> feedback(String phone, String message) {
        if (message == null || message.trim().isEmpty()) return Transit.map("state", false);
        feedback.add(new String[]{phone, message});
        return Transit.map("state", true);
    }
}
