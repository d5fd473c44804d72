// Stand-in for the Mintegral ad SDK (not the real SDK): a banner view that, once loaded, shows a plain purple placeholder.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mbridge.msdk.MBridgeSDK;

public class MBBannerView extends FrameLayout {

    private static final int COLOR = 0xFF7B1FA2;

    private BannerSize bannerSize;
    private MBridgeIds ids;
    /**
     * Ignored by this stub, which draws no close button, so onCloseBanner never fires.
     */
    private boolean allowShowCloseBtn;
    /**
     * Stored but never read: each load() shows one placeholder, whereas the real banner reloads
     * itself at this interval.
     */
    private int refreshTime;
    private BannerAdListener listener;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize bannerSize, String placementId, String unitId) {
        this.bannerSize = bannerSize;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setAllowShowCloseBtn(boolean allow) {
        allowShowCloseBtn = allow;
    }

    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdListener listener = this.listener;
            if (released || listener == null) {
                return;
            }
            if (MBridgeSDK.noFill) {
                listener.onLoadFailed(ids, "no fill");
                return;
            }
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Mintegral广告");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            setBackgroundColor(COLOR);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onLoadSuccessed(ids);
            listener.onLogImpression(ids);
        });
    }

    public void release() {
        released = true;
        listener = null;
        removeAllViews();
    }
}
