// Stand-in for the Tencent GDT ad SDK (not the real SDK): a splash ad shown as a plain blue placeholder; it reports loaded, present and exposure, then dismissed (or zoom-out when the listener supports it).
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class SplashAD {

    static final int COLOR = 0xFF1976D2;
    /** How long a loaded splash stays valid, as told in onADLoaded. */
    private static final long EXPIRE_MILLIS = 30 * 60 * 1000L;

    private final Context context;
    private final String posId;
    private final SplashADListener listener;
    private final int fetchDelay;
    private final Map<String, Object> ext = new HashMap<>();
    private final Map<String, Object> extraInfo = new HashMap<>();
    private TextView adView;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
        this.fetchDelay = fetchDelay;
    }

    public void fetchFullScreenAndShowIn(ViewGroup container) {
        fetchAndShowIn(container);
    }

    public void fetchAndShowIn(ViewGroup container) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (GDTAdSdk.noFill) {
                listener.onNoAD(new AdError(5004, "没有广告"));
                return;
            }
            listener.onADLoaded(SystemClock.elapsedRealtime() + EXPIRE_MILLIS);
            adView = new TextView(context);
            adView.setText("广点通广告");
            adView.setGravity(Gravity.CENTER);
            adView.setTextColor(Color.WHITE);
            adView.setBackgroundColor(COLOR);
            container.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADPresent();
            listener.onADExposure();
            handler.post(() -> {
                if (listener instanceof SplashADZoomOutListener
                        && ((SplashADZoomOutListener) listener).isSupportZoomOut()) {
                    ((SplashADZoomOutListener) listener).onZoomOut();
                } else {
                    listener.onADDismissed();
                }
            });
        });
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public String getECPMLevel() {
        return "";
    }

    public int getECPM() {
        return -1;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    /**
     * The last frame of the placeholder: one solid colour at the size of the ad view, or null
     * before the ad has been laid out.
     */
    public Bitmap getZoomOutBitmap() {
        if (adView == null || adView.getWidth() == 0 || adView.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(adView.getWidth(), adView.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOR);
        return bitmap;
    }

    /**
     * Told by the app when its zoom-out animation has ended: the zoomed ad then finishes and is
     * dismissed.
     */
    public void zoomOutAnimationFinish() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener instanceof SplashADZoomOutListener) {
                ((SplashADZoomOutListener) listener).onZoomOutPlayFinish();
            }
            listener.onADDismissed();
        });
    }
}
