/*
 * Adapts a UnifiedBannerView to IBannerAD. The constructor initialises the SDK and builds the
 * banner. loadBanner hands the view to the listener and starts loading, and destoryBanner releases
 * it. Load failures go to both the listener and the application's ad agent, and a close from the
 * banner goes to the listener.
 */
package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import store.youming.supply.MyApplication;

public class UnionBannerAD implements IBannerAD,UnifiedBannerADListener {
    String TAG = UnionBannerAD.class.getSimpleName();


    public static final String POS_ID = "YOUR_GDT_BANNER_POS_ID";

    UnifiedBannerView mBannerView;


    private BannerADListener mListener = null;

    public UnionBannerAD(Activity act, BannerADListener listener)
    {
        mListener = listener;

        MyApplication.getInstance().getAdAgent().initGTDAdSdk();

        if (mBannerView == null) {
            mBannerView = new UnifiedBannerView(act, POS_ID, this);

            // Asks the banner to refresh itself on a 60-second interval.
            mBannerView.setRefresh(60);

        }
    }


    @Override
    public void loadBanner() {
        Log.v(TAG, "-----------loadBanner------");

        // The view reaches the listener before loadAD so it can be attached first; with no
        // listener nothing is loaded.
        if (mListener != null) {
            mListener.onBannerReady(mBannerView);
            mBannerView.loadAD();
        }
    }

    @Override
    public void destoryBanner() {


        // Nulled after destroy so a second call skips it.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG,"-----------adError: " + adError.getErrorCode()+", "+adError.getErrorMsg());
        if (mListener != null) {
            mListener.onBannerError(adError.getErrorMsg());
        }


        MyApplication.getInstance().getAdAgent().onBannerError(adError.getErrorMsg());

    }

    @Override
    public void onADReceive() {
        Log.v(TAG, "-----------onADReceive---------");
    }

    @Override
    public void onADExposure() {
        Log.v(TAG, "-----------onADExposure---------");
    }

    @Override
    public void onADClosed() {
        Log.v(TAG, "-----------onADClose---------");
        if (mListener != null) {
            mListener.onBannerADClose();
        }
    }

    @Override
    public void onADClicked() {
        Log.v(TAG, "-----------onADClicked---------");
    }

    @Override
    public void onADLeftApplication() {
        Log.v(TAG, "-----------onADLeftApplication---------");
    }

    @Override
    public void onADOpenOverlay() {
        Log.v(TAG, "-----------onADOpenOverlay---------");
    }

    @Override
    public void onADCloseOverlay() {
        Log.v(TAG, "-----------onADCloseOverlay(---------");
    }
}
