/*
 * Shows a banner through an MBBannerView. The constructor initialises the SDK through the ad
 * agent, then sizes and configures the view and registers this object as its listener. loadBanner
 * starts the load, and onLoadSuccessed passes the view to the listener. Failures during
 * construction, during loading and in onLoadFailed go to both the listener and the ad agent.
 * onCloseBanner reports the close to the listener only, and destoryBanner releases the view.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import store.youming.supply.MyApplication;
import store.youming.supply.utils.DensityUtil;

/**
 * mintegral广告实现
 *
 */
public class MintegralBannerAD implements IBannerAD,BannerAdListener {

    String TAG = MintegralBannerAD.class.getSimpleName();
    private BannerADListener mListener;
    private Activity activity;
    private MBBannerView mbBannerView;
    public static final String POS_ID = "342710";
    public static final String UNIT_ID = "1569374";

    public MintegralBannerAD(Activity activity, BannerADListener listener) {
        this.activity = activity;
        this.mListener = listener;
        MyApplication.getInstance().getAdAgent().initMintegralSDK();

        try {
            DisplayMetrics screenSize = MyApplication.getInstance().getResources().getDisplayMetrics();
            // The shorter screen side is used, so the size is the same in portrait and landscape.
            // Example: a shorter side of 1080 px with dip2px returning 60 gives a width of 1020.
            int bannerWidth = Math.min(screenSize.widthPixels, screenSize.heightPixels) - DensityUtil.dip2px(MyApplication.getInstance(), 20F);
            // Multiplying before dividing keeps integer precision: 1020 * 3 / 20 = 153.
            int bannerHeight = bannerWidth * 3 / 20;

            Log.v(TAG,"--------------loadBanner: "+ bannerWidth + "," + bannerHeight);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bannerWidth,bannerHeight);

            mbBannerView = new MBBannerView(activity);
            mbBannerView.setLayoutParams(layoutParams);
            // The view is initialised with the same pixel width and height as its layout params.
            mbBannerView.init(new BannerSize(5, bannerWidth, bannerHeight), POS_ID, UNIT_ID);
            mbBannerView.setAllowShowCloseBtn(true);
            mbBannerView.setRefreshTime(60);
            mbBannerView.setBannerAdListener(this);
        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
            if(null != mListener) {
                mListener.onBannerError(e.getMessage());
            }
            MyApplication.getInstance().getAdAgent().onBannerError(e.getMessage());
        }
    }

    @Override
    public void loadBanner() {
        Log.v(TAG,"-----------loadBanner------");
        try {
            // This guard covers both a failed constructor and a call after destoryBanner.
            if(null != mbBannerView) {
                mbBannerView.load();
            }
        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
            if(null != mListener) {
                mListener.onBannerError(e.getMessage());
            }
            MyApplication.getInstance().getAdAgent().onBannerError(e.getMessage());
        }
    }

    @Override
    public void destoryBanner() {
        if(mbBannerView != null) {
            mbBannerView.release();
            // With the field cleared, later loadBanner and onLoadSuccessed calls do nothing.
            mbBannerView = null;
        }
    }

    @Override
    public void onLoadFailed(MBridgeIds mBridgeIds, String msg) {
        Log.v(TAG,"---------------onLoadFailed: "+ msg);
        if(null != mListener) {
            mListener.onBannerError(msg);
        }
        MyApplication.getInstance().getAdAgent().onBannerError(msg);
    }

    @Override
    public void onLoadSuccessed(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------onLoadSuccessed---------");
        // The view is handed over only if it was not destroyed while loading.
        if(mbBannerView != null) {
            if(null != mListener) {
                mListener.onBannerReady(mbBannerView);
            }
        }

    }

    @Override
    public void onLogImpression(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------onLogImpression---------");
    }

    @Override
    public void onClick(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------onClick---------");
    }

    @Override
    public void onLeaveApp(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------onLeaveApp---------");
    }

    @Override
    public void showFullScreen(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------showFullScreen---------");
    }

    @Override
    public void closeFullScreen(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------closeFullScreen---------");
    }

    @Override
    public void onCloseBanner(MBridgeIds mBridgeIds) {
        Log.v(TAG,"-----------onCloseBanner---------");
        // The close goes only to the listener; unlike errors, it is not reported to the ad agent.
        if(null != mListener) {
            mListener.onBannerADClose();
        }
    }
}
