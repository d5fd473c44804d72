// Stand-in for the Oneway ad SDK (not the real SDK): a reward video that loads, then on show plays through and closes completed (the reward).
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import mobi.oneway.export.AdListener.OWRewardedAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class OWRewardedAd {

    private final Activity activity;
    private final String placementId;
    private final OWRewardedAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public OWRewardedAd(Activity activity, String placementId, OWRewardedAdListener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (OnewaySdk.noFill) {
                listener.onSdkError(OnewaySdkError.NO_FILL, "没有广告填充");
                return;
            }
            ready = true;
            listener.onAdReady();
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Skips the ready check and plays nothing: each show reports shown, finished and closed as
     * completed, even unloaded, unlike a real video that plays first.
     */
    public void show(Activity activity, String tag) {
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            listener.onAdShow(placementId);
            listener.onAdFinish(placementId, OnewayAdCloseType.COMPLETED, null);
            listener.onAdClose(placementId, OnewayAdCloseType.COMPLETED);
        });
    }

    public void destory() {
        destroyed = true;
        ready = false;
    }
}
