// Stand-in for the Tencent GDT ad SDK (not the real SDK): a banner view that, once loaded, shows a plain blue placeholder.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {

    private static final int COLOR = 0xFF1976D2;

    private final String posId;
    private final UnifiedBannerADListener listener;
    /**
     * Stored but never read: the placeholder never changes, whereas the real banner rotates ads at
     * this interval.
     */
    private int refreshSeconds;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (GDTAdSdk.noFill) {
                listener.onNoAD(new AdError(5004, "没有广告"));
                return;
            }
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("广点通广告");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            setBackgroundColor(COLOR);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onADReceive();
            listener.onADExposure();
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
