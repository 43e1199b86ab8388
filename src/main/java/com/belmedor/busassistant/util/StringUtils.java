/*
 * String checks built on precompiled patterns, plus a segment-by-segment version comparison; the
 * pattern checks return false for null.
 */
package com.belmedor.busassistant.util;

import java.util.regex.Pattern;

/**
 * 字符串校验
 */
public class StringUtils {
    /**
     * Eleven digits, starting with 1 and then 3 to 9; e.g. 13812345678 matches and 12812345678
     * does not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern NICK_NAME = Pattern.compile("^[a-zA-Z\\u4e00-\\u9fa5]+$");

    /** null 或 "" */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** 大陆手机号 */
    public static boolean isMobileNO(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    /** 只含字母和汉字(不含特殊字符和数字) */
    public static boolean isNickName(String str) {
        return str != null && NICK_NAME.matcher(str).matches();
    }

    /** 按"."分段比较版本号: 数字段按数值比较(1.9 < 1.10), 其余按字符串比较 */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing segments count as 0, so 1.0 equals 1. If either segment is not all digits,
            // both are compared as strings, e.g. "0a" against "0" gives a positive result.
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
