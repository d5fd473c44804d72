/*
 * Loads one Sigmob native ad and hands it to a BannerADListener as a view ready to be added. The
 * constructor requests Sigmob initialisation and builds the WindNativeUnifiedAd for the banner
 * placement; loadBanner starts a load with this object as the callback. On success the first
 * loaded ad is bound to a new container through SigmobNativeAdRender and passed to onBannerReady.
 * On failure the error message goes to the listener and to the ad agent.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.natives.NativeADData;
import com.sigmob.windad.natives.WindNativeAdContainer;
import com.sigmob.windad.natives.WindNativeAdRequest;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import store.youming.supply.MyApplication;

public class SigmobBannerAD implements IBannerAD, WindNativeUnifiedAd.NativeAdLoadListener {

    private Activity activity;
    String TAG = SigmobBannerAD.class.getSimpleName();
    private BannerADListener mListener;
    public final static String POS_ID = "YOUR_SIGMOB_BANNER_PLACEMENT_ID";
    private NativeADData nativeADData;
    private WindNativeUnifiedAd windNativeUnifiedAd;

    public SigmobBannerAD(Activity activity, BannerADListener listener) {
        this.activity = activity;
        mListener = listener;
        MyApplication.getInstance().getAdAgent().initSigmob();
        // The request is built once here and reused by every loadBanner call until destoryBanner.
        windNativeUnifiedAd = new WindNativeUnifiedAd(activity, new WindNativeAdRequest(POS_ID, null, 1, null));
    }


    @Override
    public void loadBanner() {
        Log.v(TAG, "-----------loadBanner------");
        if (windNativeUnifiedAd != null) {
            windNativeUnifiedAd.loadAd(this);
        }
    }

    @Override
    public void destoryBanner() {
        // Both the shown ad data and the loader are released and cleared, so a later loadBanner
        // call skips loading.
        if (nativeADData != null) {
            nativeADData.destroy();
            nativeADData = null;
        }
        if (windNativeUnifiedAd != null) {
            windNativeUnifiedAd.destroy();
            windNativeUnifiedAd = null;
        }
    }

    /**
     * Callback for feed ad loaded failed.
     * @param error the load error
     * @param placementId the placement that failed
     */
    @Override
    public void onError(final WindAdError error, final String placementId) {
        Log.d(TAG, "---------------onError:" +  error.toString() +  ":" + placementId + "----------------");
        if (mListener != null) {
            mListener.onBannerError(error.getMessage());
        }
        MyApplication.getInstance().getAdAgent().onBannerError(error.getMessage());
    }

    /**
     * Callback for feed ad loaded success.
     * @param placementId the placement that was loaded
     */
    @Override
    public void onFeedAdLoad(String placementId) {
        Log.d(TAG, "---------------onFeedAdLoad:" +  placementId + "----------------");
        // Only the first ad in the loaded list is kept and shown; it replaces the earlier
        // nativeADData reference.
        nativeADData = windNativeUnifiedAd.getNativeADDataList().get(0);
        showNativeAd();
    }

    //展示信息流对象
    private void showNativeAd() {
        Log.d(TAG, "-----------showNativeAd-----------");
        if (nativeADData != null) {
            WindNativeAdContainer nativeAdContainer = new WindNativeAdContainer(activity);
            SigmobNativeAdRender nativeAdRender = new SigmobNativeAdRender();
            // The data is bound to the container through the renderer before the container is
            // handed to the listener below, so the listener receives a filled view.
            nativeADData.connectAdToView(activity, nativeAdContainer, nativeAdRender);
            nativeADData.setDislikeInteractionCallback(activity, new NativeADData.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    Log.v(TAG, "onShow: ");
                }

                @Override
                public void onSelected(int positionType, String token, boolean isValidAdToken) {
                    Log.v(TAG, "onSelected: " + positionType +":" + token + ":" + isValidAdToken);
                    // Choosing a dislike option asks the listener to close the banner; cancelling
                    // the dialog only logs.
                    if (mListener != null) {
                        mListener.onBannerADClose();
                    }
                }

                @Override
                public void onCancel() {
                    Log.v(TAG, "onADExposed: ");
                }
            });
            if (mListener != null) {
                mListener.onBannerReady(nativeAdContainer);
            }
        }
    }
}
