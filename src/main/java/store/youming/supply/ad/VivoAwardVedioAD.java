/*
 * Plays a rewarded video through VivoVideoAd and reports results to an AwardVedioADListener and to
 * the application's ad agent. The constructor makes sure the SDK is initialised. showVedio picks a
 * position id from the type, then builds and loads the ad. onVideoCached then shows it. Load and
 * playback failures go through handleFailed, while rewards and both kinds of close go only to the
 * listener.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import com.vivo.ad.video.VideoAdListener;
import com.vivo.mobilead.video.VideoAdParams;
import com.vivo.mobilead.video.VivoVideoAd;

import store.youming.supply.MyApplication;

public class VivoAwardVedioAD implements IAwardVedioAD, VideoAdListener {

    String TAG = VivoAwardVedioAD.class.getSimpleName();

    public static final String NEW_MESSAGE_POS_ID = "YOUR_VIVO_NEW_MESSAGE_POS_ID";
    public static final String CALL_POS_ID = "YOUR_VIVO_CALL_POS_ID";

    private Activity activity;

    private VideoAdParams adParams;

    private VivoVideoAd vivoVideoAd;

    private int loadTimes = 0;

    private AwardVedioADListener mListener;

    public VivoAwardVedioAD(Activity act, AwardVedioADListener listener) {
        activity = act;
        mListener = listener;

        // The agent's flag keeps the SDK from being initialised again by later instances.
        if (!MyApplication.getInstance().getAdAgent().isInitedVivoSDK()) {
            MyApplication.getInstance().getAdAgent().initVivoAd();
        }
    }

    /**
     * Drops the ad and listener so the next showVedio builds a new ad and later callbacks reach no
     * listener.
     */
    @Override
    public void destoryVedio() {


        if (vivoVideoAd!= null) {
            vivoVideoAd = null;

        }


        if (null != mListener) {
            mListener = null;
        }


    }

    @Override
    public void showVedio(int type) {
        Log.v(TAG, "--------------showVedio: " + type + "-------------");
        try {
            // Type 1 selects the new-message position id, and every other value, 0 included, uses
            // the call position id.
            String posId = CALL_POS_ID;
            if (type == 1) {
                posId = NEW_MESSAGE_POS_ID;
            }

            // Only the first call builds and loads an ad. Later calls do nothing until
            // destoryVedio clears it, even with a different type, so the first position id stays
            // in use.
            if (vivoVideoAd == null) {
                adParams = new VideoAdParams.Builder(posId).build();
                vivoVideoAd = new VivoVideoAd(activity, adParams, this);
                vivoVideoAd.loadAd();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

        }
    }



    @Override
    public void onAdLoad() {
        Log.v(TAG, "-----------onAdLoad");

    }

    @Override
    public void onAdFailed(String msg) {

        Log.v(TAG, "-------------onAdFailed: " + msg);

        handleFailed(msg);

    }

    @Override
    public void onVideoStart() {
        Log.v(TAG, "----------------onVideoStart");
    }

    @Override
    public void onVideoCompletion() {
        Log.v(TAG, "----------------onVideoCompletion");
    }

    @Override
    public void onVideoClose(int currentPosition) {
        Log.v(TAG, "----------------onVideoClose: " + currentPosition);

        // This and onVideoCloseAfterComplete both report onAwardADClose, so the listener sees the
        // same event whichever close callback arrives.
        if (mListener != null) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onVideoCloseAfterComplete() {
        Log.v(TAG, "----------------onVideoCloseAfterComplete");
        if (mListener != null) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onVideoError(String msg) {
        Log.v(TAG, "----------------onVideoError: " + msg);
        handleFailed(msg);
    }

    @Override
    public void onFrequency() {
        Log.v(TAG, "----------------onFrequency");
        if (mListener != null) {
            mListener.onAwardError("onFrequency");

        }

        MyApplication.getInstance().getAdAgent().onAwardError("onFrequency");
    }

    @Override
    public void onNetError(String msg) {
        Log.v(TAG, "----------------onNetError");


        // Unlike the other failures, this one reaches only the listener, not the ad agent, and
        // passes a fixed name instead of msg.
        if (mListener != null) {
            mListener.onAwardError("onNetError");

        }


    }

    @Override
    public void onRequestLimit() {
        Log.v(TAG, "----------------onRequestLimit");

        if (mListener != null) {
            mListener.onAwardError("onRequestLimit");

        }

        MyApplication.getInstance().getAdAgent().onAwardError("onRequestLimit");

    }

    @Override
    public void onVideoCached() {
        Log.v(TAG, "----------------onVideoCached");
        // The ad is shown only once its video is cached.
        if (vivoVideoAd != null) {
            vivoVideoAd.showAd(activity);
        }
    }

    @Override
    public void onRewardVerify() {
        Log.v(TAG, "----------------onRewardVerify激励视频奖励已获取");
        if (mListener != null) {
            mListener.onReward();
        }
    }

    /**
     * Shared by load and playback failures so both notify the listener and the ad agent with the
     * SDK's message.
     */
    private void handleFailed(String msg) {
        if (mListener != null) {
            mListener.onAwardError(msg);

        }

        MyApplication.getInstance().getAdAgent().onAwardError(msg);
    }
}
