package store.youming.supply.ad;

import android.content.Context;

import com.mbridge.msdk.out.MBRewardVideoHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Mintegral激励视频管理
 * Keeps one reward video handler per unit id.
 */
public class MBridgeSDKManager {

    private static final MBridgeSDKManager instance = new MBridgeSDKManager();

    private final Map<String, MBRewardVideoHandler> rewardVideoHandlers = new HashMap<>();

    public static MBridgeSDKManager getInstance() {
        return instance;
    }

    /**
     * Builds a new handler for the unit. A handler still held for the same unit is released first.
     */
    public MBRewardVideoHandler createRewardVideoHandler(Context context, String placementId, String unitId) {
        releaseRewardVideoHandler(unitId);
        MBRewardVideoHandler handler = new MBRewardVideoHandler(context, placementId, unitId);
        rewardVideoHandlers.put(unitId, handler);
        return handler;
    }

    /**
     * Drops the handler of the unit and clears its listener. Nothing happens when none is held.
     */
    public void releaseRewardVideoHandler(String unitId) {
        MBRewardVideoHandler handler = rewardVideoHandlers.remove(unitId);
        if (handler != null) {
            handler.setRewardVideoListener(null);
        }
    }
}
