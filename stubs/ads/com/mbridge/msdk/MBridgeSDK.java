// Stand-in for the Mintegral ad SDK (not the real SDK): records init; MBridgeSDK.noFill makes every Mintegral load answer no-fill.
package com.mbridge.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {

    /** When true, every Mintegral load answers no-fill through the listener's fail callback. */
    public static boolean noFill;

    private static boolean inited;

    public static boolean isInited() {
        return inited;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        inited = true;
    }
}
