// Stand-in for the Vivo ad SDK (not the real SDK): a reward video that loads and caches, then on show plays through, verifies the reward and closes.
package com.vivo.mobilead.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vivo.ad.video.VideoAdListener;
import com.vivo.mobilead.manager.VivoAdManager;

public class VivoVideoAd {

    private final Activity activity;
    private final VideoAdParams params;
    private final VideoAdListener listener;
    private boolean cached;

    public VivoVideoAd(Activity activity, VideoAdParams params, VideoAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (VivoAdManager.noFill) {
                listener.onAdFailed("没有广告填充");
                return;
            }
            cached = true;
            listener.onAdLoad();
            listener.onVideoCached();
        });
    }

    public void showAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cached) {
                listener.onVideoError("广告未加载");
                return;
            }
            cached = false;
            listener.onVideoStart();
            listener.onVideoCompletion();
            listener.onRewardVerify();
            listener.onVideoCloseAfterComplete();
        });
    }
}
