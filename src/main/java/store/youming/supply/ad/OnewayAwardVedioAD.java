/*
 * Plays a Oneway rewarded video on request and turns the SDK's callbacks into calls on an
 * AwardVedioADListener and on the app's ad agent. showVedio picks a placement from the type,
 * creates the OWRewardedAd with this object as its listener and starts loading. The SDK then calls
 * onAdReady, which shows the ad, and later onAdClose, which decides between reward and error by
 * the close type. destoryVedio releases the ad and drops the listener, so later callbacks reach
 * only the ad agent.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import mobi.oneway.export.Ad.OWRewardedAd;
import mobi.oneway.export.AdListener.OWRewardedAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

import store.youming.supply.MyApplication;

public class OnewayAwardVedioAD implements IAwardVedioAD, OWRewardedAdListener {
    public final static String NEW_MESSAGE_POS_ID = "YOUR_ONEWAY_NEW_MESSAGE_PLACEMENT_ID";
    public final static String CALL_POS_ID = "YOUR_ONEWAY_CALL_PLACEMENT_ID";
    private Activity activity;
    /**
     * Created by showVedio and cleared only by destoryVedio; while it is set, showVedio loads
     * nothing, so a second call with the other type keeps the first placement.
     */
    private OWRewardedAd owRewardedAd;
    private AwardVedioADListener mListener;
    String TAG = OnewayAwardVedioAD.class.getSimpleName();
    public OnewayAwardVedioAD(Activity activity, AwardVedioADListener listener) {
        this.activity = activity;
        mListener = listener;
        // Oneway initialisation is requested here, before showVedio can create any OWRewardedAd.
        MyApplication.getInstance().getAdAgent().initOnewaySDK();
    }


    @Override
    public void destoryVedio() {
        if (owRewardedAd != null) {
            owRewardedAd.destory();
            owRewardedAd = null;
        }
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void showVedio(int type) {
        Log.v(TAG, "--------------showVedio: " + type + "-------------");
        // Type 1 selects the new-message placement; any other value selects the call placement.
        String pId = "";
        if (type == 1) {
            pId = NEW_MESSAGE_POS_ID;
        } else {
            pId = CALL_POS_ID;
        }
        if (owRewardedAd == null) {
            owRewardedAd = new OWRewardedAd(activity, pId, this);
            // the ad is shown from onAdReady once loading has finished
            owRewardedAd.loadAd();
        }
    }

    @Override
    public void onAdReady() {
        Log.v(TAG, "-------------oneway rewardad onAdReady----------------");
        // The null check covers a ready callback that arrives after destoryVedio has cleared the
        // field.
        if (owRewardedAd != null && owRewardedAd.isReady()) {
            owRewardedAd.show(activity, "reward");
        }
    }

    @Override
    public void onAdShow(String placementId) {
        Log.v(TAG, "-------------oneway rewardad onAdShow:" + placementId + "----------------");
    }

    @Override
    public void onAdClick(String placementId) {
        Log.v(TAG, "-------------oneway rewardad onAdClick:" + placementId + "----------------");
    }

    @Override
    public void onAdClose(String placementId, OnewayAdCloseType type) {
        Log.v(TAG, "-------------oneway rewardad onAdClose:" + placementId + ", type:" + type + "----------------");
        // Only a COMPLETED close grants the reward, and only an ERROR close reports an error to
        // the listener and the agent; any other close type gives neither. The listener then gets
        // onAwardADClose in every case.
        if (type == OnewayAdCloseType.COMPLETED) {
            Log.v(TAG, "--------------oneway激励视频广告完整播放，给予奖励: " + placementId);
            if (mListener != null) {
                mListener.onReward();
            }
        } else if (type == OnewayAdCloseType.ERROR) {
            Log.v(TAG, "--------------oneway激励视频广告播放出错: " + placementId);
            if (mListener != null) {
                mListener.onAwardError("激励视频广告播放出错");
            }
            MyApplication.getInstance().getAdAgent().onAwardError("激励视频广告播放出错");
        }
        if (mListener != null) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onAdFinish(String placementId, OnewayAdCloseType type, String sign) {
        Log.v(TAG, "-------------oneway rewardad onAdFinish:" + placementId + ", type:" + type + "----------------");
    }

    @Override
    public void onSdkError(OnewaySdkError error, String message) {
        Log.i(TAG, "-------------oneway rewardad onSdkError:" + message + ", name:" + error.toString() + "----------------");
        if (mListener != null) {
            mListener.onAwardError(message);
        }
        // The agent is told even when destoryVedio has already dropped the listener.
        MyApplication.getInstance().getAdAgent().onAwardError(message);
    }
}
