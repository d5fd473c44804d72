// Stand-in for the Sigmob ad SDK (not the real SDK): a splash ad shown as a plain green placeholder; it reports loaded and presented, then closed.
package com.sigmob.windad.Splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

public class WindSplashAD {

    static final int COLOR = 0xFF388E3C;

    private final Activity activity;
    private final WindSplashAdRequest request;
    private final WindSplashADListener listener;

    public WindSplashAD(Activity activity, WindSplashAdRequest request, WindSplashADListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    /**
     * Shows the ad in the container, or over the whole activity content when it is null.
     */
    public void loadAdAndShow(ViewGroup container) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (WindAds.noFill) {
                listener.onSplashAdFailToLoad(WindAdError.ERROR_AD_NOT_FILL, request.placementId);
                return;
            }
            listener.onSplashAdSuccessLoad();
            ViewGroup parent = container != null ? container : (ViewGroup) activity.findViewById(android.R.id.content);
            TextView adView = new TextView(activity);
            adView.setText("Sigmob广告");
            adView.setGravity(Gravity.CENTER);
            adView.setTextColor(Color.WHITE);
            adView.setBackgroundColor(COLOR);
            parent.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onSplashAdSuccessPresent();
            handler.post(() -> {
                if (!request.disableAutoHideAd) {
                    parent.removeView(adView);
                }
                listener.onSplashClosed();
            });
        });
    }
}
