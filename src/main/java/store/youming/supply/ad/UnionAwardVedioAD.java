/*
 * Plays a rewarded video through RewardVideoAD and reports results to an AwardVedioADListener and
 * to the application's ad agent. The constructor initialises the SDK through the ad agent, and
 * showVedio creates and loads the ad. onVideoCached shows the ad, so showing waits for the cache
 * callback. Rewards, closes and errors are forwarded to the listener, and errors also go to the ad
 * agent.
 */
package store.youming.supply.ad;

import android.content.Context;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

import store.youming.supply.MyApplication;

public class UnionAwardVedioAD implements IAwardVedioAD,RewardVideoADListener {
    String TAG = UnionAwardVedioAD.class.getSimpleName();

    public static final String APPID = "YOUR_GDT_APP_ID";


    public static final String NEW_MESSAGE_POS_ID = "YOUR_GDT_REWARD_VIDEO_POS_ID";
    public static final String CALL_POS_ID =  "YOUR_GDT_REWARD_VIDEO_POS_ID";


    private RewardVideoAD mRewardVideoAD;
    private AwardVedioADListener mListener;
    private Context mContext;


    /**
     * Drops the ad and the listener, so the next showVedio builds a new ad and later callbacks
     * reach no listener.
     */
    @Override
    public void destoryVedio() {
        if (mRewardVideoAD!= null) {
            mRewardVideoAD = null;

        }


        if (null != mListener) {
            mListener = null;
        }


    }

    public UnionAwardVedioAD(Context context, AwardVedioADListener listener) {
        mContext = context;
        mListener = listener;

        MyApplication.getInstance().getAdAgent().initGTDAdSdk();

    }

    @Override
    public void showVedio(int type) {
        Log.v(TAG, "--------------showVedio: " + type + "-------------");



        // Only one ad exists per instance until destoryVedio clears it, so calls made while it
        // exists do nothing; type appears only in the log.
        if (mRewardVideoAD == null) {


            mRewardVideoAD = new RewardVideoAD(mContext, NEW_MESSAGE_POS_ID, this, true);
            mRewardVideoAD.loadAD();



        }

    }


    @Override
    public void onADLoad() {
        Log.d(TAG,"-----------onADLoad---------");
    }

    @Override
    public void onVideoCached() {
        Log.v(TAG, "-----------onVideoCached---------");


        // Guarded because destoryVedio can clear the ad before the cache callback arrives.
        if (mRewardVideoAD != null) {
            mRewardVideoAD.showAD();
        }

    }

    @Override
    public void onADShow() {
        Log.v(TAG, "-----------onADShow---------");

    }

    @Override
    public void onADExpose() {
        Log.v(TAG, "-----------onADExpose---------");
    }

    @Override
    public void onReward(Map<String, Object> map) {
        Log.v(TAG, "-----------onReward---------");

        if (mListener != null) {
            mListener.onReward();
        }
    }

    @Override
    public void onADClick() {
        Log.v(TAG, "-----------onADClick---------");
    }

    @Override
    public void onVideoComplete() {
        Log.v(TAG, "-----------onVideoComplete---------");
    }

    @Override
    public void onADClose() {
        Log.v(TAG, "-----------onADClose---------");
        if (mListener != null) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onError(AdError adError) {
        Log.i(TAG,"-----------adError: " + adError.getErrorCode()+", "+adError.getErrorMsg());
        if (mListener != null) {


            mListener.onAwardError(adError.getErrorMsg());
        }

        // The agent is told even when no listener is set.
        MyApplication.getInstance().getAdAgent().onAwardError(adError.getErrorMsg());
    }

}
