package store.youming.supply.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson 工具类
 */
public class GsonUtil {

    /**
     * Dates are read and written in the server's format. Gson is thread-safe, so one instance
     * serves every caller.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public static Gson gson() {
        return GSON;
    }
}
