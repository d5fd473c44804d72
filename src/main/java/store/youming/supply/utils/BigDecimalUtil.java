/*
 * Formats money amounts as yuan strings for display.
 */
package store.youming.supply.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具类
 */
public class BigDecimalUtil {

    /**
     * 带人民币符号、两位小数，例如 ¥70.00；null 显示 ¥0.00
     */
    public static String toSymbolString(BigDecimal amount) {
        if (amount == null) {
            return "¥0.00";
        }
        // HALF_UP rounds 12.345 to ¥12.35, and toPlainString keeps large amounts out of exponent
        // form.
        return "¥" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
