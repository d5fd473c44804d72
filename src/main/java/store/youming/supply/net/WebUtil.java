/*
 * Holds only a private UTF-8 charset constant and declares no methods.
 */
package store.youming.supply.net;

/**
 * 网络请求辅助类
 */
public class WebUtil {
    private static final String DEFAULT_CHARSET = "UTF-8";
}
