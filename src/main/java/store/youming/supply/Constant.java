package store.youming.supply;

import okhttp3.MediaType;

/**
 * 全局常量
 */
public class Constant {

    /**
     * Media type of every JSON request body sent to the backend.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
