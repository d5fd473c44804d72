/*
 * Plays a rewarded video through MBridgeSDKManager, using one of two position/unit id pairs chosen
 * by the type argument. showVedio creates a single handler, registers this object as its listener
 * and starts the load. onVideoLoadSuccess shows the video once the handler is ready. onAdClose
 * grants the reward only for a complete view and then reports the close. Load and show failures
 * both go through handleFailed to the listener and the ad agent. destoryVedio detaches the
 * listener, releases the handlers for both units and drops mListener.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

import store.youming.supply.MyApplication;

public class MintegralAwardVedioAD implements IAwardVedioAD,RewardVideoListener {

    String TAG = MintegralAwardVedioAD.class.getSimpleName();
    private Activity activity;
    private AwardVedioADListener mListener;
    /**
     * This id pair is used for every type other than 1.
     */
    public static final String CALL_POS_ID = "342705";
    public static final String CALL_UNIT_ID = "1569368";

    /**
     * This id pair is used only when type == 1.
     */
    public static final String NEW_MESSAGE_POS_ID = "342708";
    public static final String NEW_MESSAGE_UNIT_ID = "1569372";

    /**
     * Created on the first showVedio call and kept after that.
     */
    private MBRewardVideoHandler mMBRewardVideoHandler;

    public MintegralAwardVedioAD(Activity activity,  AwardVedioADListener listener) {
        this.activity = activity;
        this.mListener = listener;
        MyApplication.getInstance().getAdAgent().initMintegralSDK();
    }

    @Override
    public void destoryVedio() {
        if(null != mMBRewardVideoHandler) {
            mMBRewardVideoHandler.setRewardVideoListener(null);
        }

        // Both unit ids are released because the object does not record which pair showVedio used.
        MBridgeSDKManager.getInstance().releaseRewardVideoHandler(CALL_UNIT_ID);
        MBridgeSDKManager.getInstance().releaseRewardVideoHandler(NEW_MESSAGE_UNIT_ID);

        // After this, onAdClose and handleFailed skip the listener calls, but handleFailed still
        // notifies the ad agent.
        if(null != mListener) {
            mListener = null;
        }
    }

    /**
     * type=1 newmessage奖励
     * 其他 call奖励
     */
    @Override
    public void showVedio(int type) {
        Log.v(TAG,"--------------showVedio: " + type +"-------------");
        // Example: type 1 selects the NEW_MESSAGE ids, while type 0 or 2 keeps the CALL ids.
        String posId = CALL_POS_ID;
        String unitId = CALL_UNIT_ID;

        if (type == 1) {
             posId = NEW_MESSAGE_POS_ID;
             unitId = NEW_MESSAGE_UNIT_ID;
        }

        // Once a handler exists, a later call does nothing, even with a different type. The ids
        // from the first call stay in effect and load is not called again.
        if (mMBRewardVideoHandler == null) {
            mMBRewardVideoHandler = MBridgeSDKManager.getInstance().createRewardVideoHandler(activity, posId, unitId);
            mMBRewardVideoHandler.setRewardVideoListener(this);
            mMBRewardVideoHandler.setRewardPlus(true);
            // Loading runs asynchronously; playback starts from onVideoLoadSuccess, not here.
            mMBRewardVideoHandler.load();
        }
    }

    @Override
    public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onVideoLoadSuccess----------------");
        //广告素材拉取成功，ready可以播放
        if(null != mMBRewardVideoHandler) {
            // If the handler is not ready at this point, nothing is shown and no error is
            // reported.
            if (mMBRewardVideoHandler.isReady()) {
                mMBRewardVideoHandler.show();
            }
        }
    }

    @Override
    public void onLoadSuccess(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onLoadSuccess----------------");
    }

    @Override
    public void onVideoLoadFail(MBridgeIds mBridgeIds, String msg) {
        Log.v(TAG,"-------------mintegral reward onVideoLoadFail: "+ msg);
        handleFailed(msg);
    }

    @Override
    public void onAdShow(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onAdShow----------------");
    }

    @Override
    public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
        Log.v(TAG,"-------------mintegral reward onAdClose----------------");
        //关闭广告时回调方法，isCompleteView为true，表示视频已经播放完成，可以给开发者奖励，否则不给予；
        Log.v(TAG,String.valueOf(rewardInfo));
        // A reward needs a non-null rewardInfo that reports a complete view. The close is reported
        // in every case, so the listener sees onReward before onAwardADClose.
        if(null != rewardInfo && rewardInfo.isCompleteView()){
            if(null != mListener) {
                mListener.onReward();
            }
        }
        if(null != mListener) {
            mListener.onAwardADClose();
        }
    }

    @Override
    public void onShowFail(MBridgeIds mBridgeIds, String msg) {
        Log.v(TAG,"-------------mintegral reward onShowFail: "+ msg);
        handleFailed(msg);
    }

    @Override
    public void onVideoAdClicked(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onVideoAdClicked----------------");

    }

    @Override
    public void onVideoComplete(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onVideoComplete----------------");
    }

    @Override
    public void onEndcardShow(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-------------mintegral reward onEndcardShow----------------");
    }

    /**
     * 加载或展示失败时通知监听方和广告代理
     */
    private void handleFailed(String msg) {
        if(null != mListener) {
            mListener.onAwardError(msg);
        }
        // The ad agent is notified whether or not a listener is still set.
        MyApplication.getInstance().getAdAgent().onAwardError(msg);
    }

}
