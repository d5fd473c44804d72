/*
 * Shows a KsAdSDK feed ad as a banner. The constructor asks the application's ad agent to
 * initialise the SDK. loadBanner requests one ad with this object as the load listener, and the
 * SDK then answers through onError or onFeedAdLoad. On success the first ad is kept, given a video
 * play config, and its view is passed to the listener. Errors and empty results go to both the
 * listener and the ad agent. The interaction callbacks at the end only write log lines.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

import java.util.List;

import store.youming.supply.MyApplication;

/**
 * 快手广告实现
 *
 */
public class KsBannerAD implements IBannerAD,KsLoadManager.FeedAdListener, KsFeedAd.AdInteractionListener {

    String TAG = KsBannerAD.class.getSimpleName();
    private BannerADListener mListener;
    private Activity activity;
    private KsFeedAd mKsFeedAd;
    /**
     * Position id passed to the KsScene builder on every load.
     */
    public static final long POS_ID = 7947000004L;

    public KsBannerAD(Activity activity, BannerADListener listener) {
        this.activity = activity;
        this.mListener = listener;
        // SDK initialisation runs here so that it has already happened before loadBanner calls
        // KsAdSDK.getLoadManager().
        MyApplication.getInstance().getAdAgent().initKsAdSDK();
    }

    @Override
    public void loadBanner() {
        Log.v(TAG,"-----------loadBanner------");
        // Only one ad is requested, and onFeedAdLoad uses just the first list entry.
        KsScene scene = new KsScene.Builder(POS_ID)
                .adNum(1)
                .build();
        KsAdSDK.getLoadManager().loadConfigFeedAd(scene, this);
    }

    @Override
    public void destoryBanner() {
        // Only the reference is dropped; the SDK is not asked to release anything.
        if(mKsFeedAd != null) {
            mKsFeedAd = null;
        }
    }

    @Override
    public void onError(int code, String msg) {
        Log.v(TAG,"广告数据请求失败"+ code+ msg);
        if(null != mListener) {
            mListener.onBannerError(msg);
        }
        // The ad agent is told about the error even when no listener was given.
        MyApplication.getInstance().getAdAgent().onBannerError(msg);
    }

    @Override
    public void onFeedAdLoad(List<KsFeedAd> list) {
        // A null or empty list is reported through the same two error paths as onError.
        if (list == null || list.isEmpty()) {
            Log.v(TAG,"广告数据为空");
            if(null != mListener) {
                mListener.onBannerError("广告数据为空");
            }
            MyApplication.getInstance().getAdAgent().onBannerError( "广告数据为空");
            return;
        }

        mKsFeedAd = list.get(0);
        // The video plays with sound and starts on its own on a mobile data connection.
        KsAdVideoPlayConfig config = new KsAdVideoPlayConfig.Builder()
                .videoSoundEnable(true)
                .dataFlowAutoStart(true).build();
        mKsFeedAd.setVideoPlayConfig(config);
        View view = mKsFeedAd.getFeedView(activity);
        // A view that already has a parent is not handed over, because adding it to another
        // ViewGroup would throw IllegalStateException. In that case, or when the view is null, the
        // listener gets no callback at all.
        if(null != mListener && view != null && view.getParent() == null) {
            mListener.onBannerReady(view);
        }
    }

    @Override
    public void onAdClicked() {
        Log.v(TAG, "------------ks广告点击回调-----------");
    }

    @Override
    public void onAdShow() {
        Log.v(TAG,"--------------ks广告曝光回调---------------");
    }

    @Override
    public void onDislikeClicked() {
        Log.v(TAG,"--------------ks广告不喜欢回调--------------");
    }

    @Override
    public void onDownloadTipsDialogShow() {
        Log.v(TAG,"--------------ks广告展示下载合规弹窗----------------");

    }

    @Override
    public void onDownloadTipsDialogDismiss() {
        Log.v(TAG,"--------------ks广告关闭下载合规弹窗----------------");
    }
}
