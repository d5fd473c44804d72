// Stand-in for the Oneway ad SDK (not the real SDK): a splash ad shown as a plain teal placeholder; it reports ready, then on show reports shown and finished.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.oneway.export.AdListener.OWSplashAdListener;
import mobi.oneway.export.enums.OnewaySdkError;

public class OWSplashAd {

    private final Activity activity;
    private final String placementId;
    private final OWSplashAdListener listener;
    private TextView adView;
    private boolean destroyed;

    public OWSplashAd(Activity activity, String placementId, OWSplashAdListener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadSplashAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (OnewaySdk.noFill) {
                listener.onAdError(OnewaySdkError.NO_FILL, "没有广告填充");
                return;
            }
            listener.onAdReady();
        });
    }

    /**
     * Shows no countdown: shown and finished are posted right away, and the placeholder stays in
     * the container until destory; a real splash stays on screen for its display time before
     * finishing.
     */
    public void showSplashAd(ViewGroup container) {
        adView = new TextView(activity);
        adView.setText("Oneway广告");
        adView.setGravity(Gravity.CENTER);
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(OWFeedAd.COLOR);
        container.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (!destroyed) {
                listener.onAdShow();
            }
        });
        handler.post(() -> {
            if (!destroyed) {
                listener.onAdFinish();
            }
        });
    }

    public void destory() {
        destroyed = true;
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
