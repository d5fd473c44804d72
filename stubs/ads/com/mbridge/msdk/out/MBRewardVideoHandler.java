// Stand-in for the Mintegral ad SDK (not the real SDK): a reward video that loads, then on show plays through and closes with a complete view (the reward).
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.MBridgeSDK;

public class MBRewardVideoHandler {

    private final Context context;
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    /**
     * Stored but never read by this stub.
     */
    private boolean rewardPlus;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.context = context;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void setRewardPlus(boolean rewardPlus) {
        this.rewardPlus = rewardPlus;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardVideoListener listener = this.listener;
            if (listener == null) {
                return;
            }
            if (MBridgeSDK.noFill) {
                listener.onVideoLoadFail(ids, "no fill");
                return;
            }
            ready = true;
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardVideoListener listener = this.listener;
            if (listener == null) {
                return;
            }
            if (!wasReady) {
                listener.onShowFail(ids, "not ready");
                return;
            }
            // Plays no video and opens no screen, unlike the real SDK: show, complete and close
            // are reported at once with a complete-view RewardInfo, so every shown ad earns the
            // reward.
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
            listener.onAdClose(ids, new RewardInfo(true));
        });
    }
}
