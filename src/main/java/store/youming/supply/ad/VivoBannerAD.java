/*
 * Adapts UnifiedVivoBannerAd to IBannerAD. The constructor makes sure the SDK is initialised and
 * builds the banner with a 60-second refresh. loadBanner starts loading, and onAdReady wraps the
 * SDK's view in a RelativeLayout sized from the screen before handing it to the listener. Load
 * failures go to both the listener and the application's ad agent.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

import store.youming.supply.MyApplication;
import store.youming.supply.utils.DensityUtil;

public class VivoBannerAD implements IBannerAD, UnifiedVivoBannerAdListener {
    String TAG = VivoBannerAD.class.getSimpleName();
    public static final String POS_ID = "YOUR_VIVO_BANNER_POS_ID";

    private Activity activity;

    private BannerADListener mListener;

    UnifiedVivoBannerAd vivoBannerAd;
    AdParams adParams;

    public VivoBannerAD(Activity act, BannerADListener listener) {
        activity = act;
        mListener = listener;

        if (!MyApplication.getInstance().getAdAgent().isInitedVivoSDK()) {
            MyApplication.getInstance().getAdAgent().initVivoAd();
        }

        // The refresh interval is set before build, so the banner created below uses it.
        AdParams.Builder builder = new AdParams.Builder(POS_ID);
        builder.setRefreshIntervalSeconds(60);
        adParams = builder.build();

        vivoBannerAd = new UnifiedVivoBannerAd(activity,adParams,this);

    }

    @Override
    public void loadBanner() {
        Log.v(TAG, "-----------loadBanner----------");
        if (vivoBannerAd != null ) {
            vivoBannerAd.loadAd();
        }
    }

    @Override
    public void destoryBanner() {

        if (vivoBannerAd != null) {
            vivoBannerAd.destroy();
        }
    }

    @Override
    public void onAdShow() {
        Log.v(TAG, "onAdShow");

    }

    @Override
    public void onAdFailed(VivoAdError vivoAdError) {
        Log.v(TAG, "-----------onAdFailed: " + vivoAdError.getMsg());
        if (mListener != null) {
            mListener.onBannerError(vivoAdError.getMsg());
        }
        MyApplication.getInstance().getAdAgent().onBannerError(vivoAdError.getMsg());
    }

    @Override
    public void onAdReady(View view) {
        Log.v(TAG, "----------------onAdReady");
        // The wrapper is only built when a listener can receive it.
        if (mListener != null) {

        DisplayMetrics metrics = MyApplication.getInstance().getResources().getDisplayMetrics();

        // Uses the shorter screen side, so the size does not depend on orientation. Example: on a
        // 1080x2340 screen where dip2px gives 60 for 20dp, the width is 1080 - 60 = 1020.
        int bannerWidth = Math.min(metrics.widthPixels,metrics.heightPixels) - DensityUtil.dip2px(MyApplication.getInstance(),20.0F);
        // Keeps a 20:3 width-to-height ratio with integer division: 1020 * 3 / 20 = 153, and 1021
        // gives 3063 / 20 = 153 after truncation.
        int bannerHeight  =  bannerWidth *3/20;

            Log.v(TAG, "--------------loadBanner: "+bannerWidth+","+bannerHeight);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
            RelativeLayout rl = new RelativeLayout(activity);
            rl.setLayoutParams(param);

            // The SDK's view is wrapped so the listener receives a container of the computed size
            // rather than the raw view.
            rl.addView(view);

            mListener.onBannerReady(rl);
        }
    }

    @Override
    public void onAdClick() {
        Log.v(TAG, "---------------onAdClick");
    }

    @Override
    public void onAdClose() {
        Log.v(TAG, "------------onAdClose");
        if (mListener != null) {
            mListener.onBannerADClose();
        }
    }
}
