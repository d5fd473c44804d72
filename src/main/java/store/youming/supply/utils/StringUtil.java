package store.youming.supply.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * 中国大陆手机号：1开头，第二位3-9，共11位
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * null or "" gives true. Takes an EditText's Editable as well as a String.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * null gives "", anything else its text as is (not trimmed).
     */
    public static String getSafeStr(CharSequence str) {
        return str == null ? "" : str.toString();
    }

    /**
     * 是否手机号，null 返回 false
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }
}
