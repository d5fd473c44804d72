/*
 * Plays a Sigmob rewarded video and passes the outcome to an AwardVedioADListener and to the app's
 * ad agent. showVedio picks the placement from the type, builds a WindRewardedVideoAd with this
 * object as its listener and starts loading; onVideoAdLoadSuccess then shows it. onVideoAdClosed
 * grants the reward when the play was complete and reports the close. Load errors are reported at
 * once. Play errors reload the ad until a failure count reaches its limit, and each successful
 * reload is shown again through onVideoAdLoadSuccess.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.rewardedVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAd;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAdListener;

import store.youming.supply.MyApplication;

public class SigmobAwardVedioAD implements IAwardVedioAD, WindRewardedVideoAdListener {

    private Activity activity;
    private AwardVedioADListener mListener;
    String TAG = SigmobAwardVedioAD.class.getSimpleName();
    public final static String APPID = "YOUR_SIGMOB_APP_ID";
    public final static String APP_KEY = "YOUR_SIGMOB_APP_KEY";
    public final static String NEW_MESSAGE_POS_ID = "YOUR_SIGMOB_NEW_MESSAGE_PLACEMENT_ID";
    public final static String CALL_POS_ID = "YOUR_SIGMOB_CALL_PLACEMENT_ID";
    private WindRewardedVideoAd windRewardedVideoAd;

    public SigmobAwardVedioAD(Activity activity, AwardVedioADListener listener) {
        this.activity = activity;
        mListener = listener;
        // Sigmob initialisation is requested here, before showVedio can create the ad object.
        MyApplication.getInstance().getAdAgent().initSigmob();
    }


    @Override
    public void destoryVedio() {
        if (windRewardedVideoAd != null) {
            windRewardedVideoAd.destroy();
            windRewardedVideoAd = null;
        }
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void showVedio(int type) {
        Log.v(TAG, "--------------showVedio: " + type + "-------------");
        // Exceptions from building or loading the ad are only logged, so in that case the listener
        // hears nothing.
        try {
            String pId = "";
            // Type 1 selects the new-message placement; any other value selects the call
            // placement.
            if (type == 1) {
                pId = NEW_MESSAGE_POS_ID;
            } else {
                pId = CALL_POS_ID;
            }

            // Once created, the ad object is reused; later calls of either type load nothing until
            // destoryVedio clears it.
            if (windRewardedVideoAd == null) {
                windRewardedVideoAd = new WindRewardedVideoAd(activity, new WindRewardAdRequest(pId, null, null));
                windRewardedVideoAd.setWindRewardedVideoAdListener(this);
                windRewardedVideoAd.loadAd();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onVideoAdLoadSuccess(String placementId) {
        Log.v(TAG, "--------------sigmob激励视频广告缓存加载成功,可以播放: " + placementId);
        if (windRewardedVideoAd != null && windRewardedVideoAd.isReady()) {
            // No extra show options are passed. The null and isReady checks keep a callback that
            // arrives after destoryVedio from showing anything.
            windRewardedVideoAd.show(activity, null);
        }
    }

    @Override
    public void onVideoAdPreLoadSuccess(String placementId) {
        Log.v(TAG, "--------------sigmob onVideoAdPreLoadSuccess: " + placementId);
    }

    @Override
    public void onVideoAdPreLoadFail(String placementId) {
        Log.v(TAG, "--------------sigmob onVideoAdPreLoadFail: " + placementId);
    }

    @Override
    public void onVideoAdPlayStart(String placementId) {
        Log.v(TAG, "--------------sigmob onVideoAdPlayStart: " + placementId);
    }

    @Override
    public void onVideoAdPlayEnd(String placementId) {
        Log.v(TAG, "--------------sigmob onVideoAdPlayEnd: " + placementId);
    }

    @Override
    public void onVideoAdClicked(String placementId) {
        Log.v(TAG, "--------------sigmob onVideoAdClicked: " + placementId);
    }

    @Override
    public void onVideoAdClosed(WindRewardInfo windRewardInfo, String placementId) {
        // An ad that was closed before the end still yields onAwardADClose, just without onReward.
        if (windRewardInfo.isComplete()) {
            Log.v(TAG, "--------------sigmob激励视频广告完整播放，给予奖励: " + placementId);
            if (mListener != null) {
                mListener.onReward();
            }
        }
        if (mListener != null) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onVideoAdLoadError(WindAdError windAdError, String placementId) {
        Log.v(TAG, "------------sigmob激励视频广告加载错误: " + placementId);
        if (mListener != null) {
            // Unlike a play error, a load error is not retried.
            mListener.onAwardError(windAdError.getMessage());
        }
        MyApplication.getInstance().getAdAgent().onAwardError(windAdError.getMessage());
    }

    @Override
    public void onVideoAdPlayError(WindAdError windAdError, String placementId) {
        Log.v(TAG, "-----------sigmob激励视频广告播放错误: " + placementId);
        // reload the ad after a play error, giving up after 5 failures
        playErrorCount++;
        // playErrorCount is never reset, not even by destoryVedio, so failures add up over this
        // object's life. Failures 1 to 4 each reload; the fifth reports an error and stops.
        if (playErrorCount >= 5) {
            if (mListener != null) {
                mListener.onAwardError(windAdError.getMessage());
            }
            MyApplication.getInstance().getAdAgent().onAwardError(windAdError.getMessage());
            return;
        }
        if (windRewardedVideoAd != null) {
            // A successful reload reaches onVideoAdLoadSuccess, which shows the ad again, so a
            // play error leads to another play attempt rather than a close.
            windRewardedVideoAd.loadAd();
        }
    }

    /**
     * Starts at 0 when the object is built and is incremented and compared only in
     * onVideoAdPlayError.
     */
    private int playErrorCount = 0;
}
