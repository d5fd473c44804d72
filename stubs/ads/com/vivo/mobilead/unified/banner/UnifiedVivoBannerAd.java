// Stand-in for the Vivo ad SDK (not the real SDK): a banner whose ad view is a plain indigo placeholder.
package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoBannerAd {

    private static final int COLOR = 0xFF303F9F;

    private final Activity activity;
    private final AdParams adParams;
    private final UnifiedVivoBannerAdListener listener;
    private boolean destroyed;

    public UnifiedVivoBannerAd(Activity activity, AdParams adParams, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.adParams = adParams;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (VivoAdManager.noFill) {
                listener.onAdFailed(new VivoAdError(40218, "没有广告填充"));
                return;
            }
            // Loads once without click handling, so onAdClick and onAdClose never fire and no
            // refresh happens; a real banner reports clicks and refreshes on its interval.
            TextView adView = new TextView(activity);
            adView.setText("vivo广告");
            adView.setGravity(Gravity.CENTER);
            adView.setTextColor(Color.WHITE);
            adView.setBackgroundColor(COLOR);
            adView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdReady(adView);
            listener.onAdShow();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
