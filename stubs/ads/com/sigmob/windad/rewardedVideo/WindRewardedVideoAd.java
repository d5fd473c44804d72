// Stand-in for the Sigmob ad SDK (not the real SDK): a reward video that loads, then on show plays through and closes complete (the reward).
package com.sigmob.windad.rewardedVideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import java.util.HashMap;

public class WindRewardedVideoAd {

    private final Context context;
    private final WindRewardAdRequest request;
    private WindRewardedVideoAdListener listener;
    private boolean ready;

    public WindRewardedVideoAd(Context context, WindRewardAdRequest request) {
        this.context = context;
        this.request = request;
    }

    public void setWindRewardedVideoAdListener(WindRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            WindRewardedVideoAdListener listener = this.listener;
            if (listener == null) {
                return;
            }
            if (WindAds.noFill) {
                listener.onVideoAdLoadError(WindAdError.ERROR_AD_NOT_FILL, request.placementId);
                return;
            }
            ready = true;
            listener.onVideoAdLoadSuccess(request.placementId);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Skips the ready check and plays nothing: even unloaded, it reports start, end and a complete
     * reward at once, whereas a real video plays first.
     */
    public void show(Activity activity, HashMap<String, String> options) {
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            WindRewardedVideoAdListener listener = this.listener;
            if (listener == null) {
                return;
            }
            listener.onVideoAdPlayStart(request.placementId);
            listener.onVideoAdPlayEnd(request.placementId);
            listener.onVideoAdClosed(new WindRewardInfo(true), request.placementId);
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
