package store.youming.supply.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * 按 pattern 格式化，null 返回 ""
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 按 yyyy-MM-dd 格式化，null 返回 ""
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * True when date is strictly earlier than other. Neither may be null.
     */
    public static boolean isBefore(Date date, Date other) {
        return date.before(other);
    }
}
