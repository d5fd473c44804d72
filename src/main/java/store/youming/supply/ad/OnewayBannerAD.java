package store.youming.supply.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import mobi.oneway.export.Ad.OWFeedAd;
import mobi.oneway.export.AdListener.feed.OWFeedAdEventListener;
import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.feed.IFeedAd;

import store.youming.supply.MyApplication;
import store.youming.supply.R;

/**
 * Banner built from a Oneway feed ad. The first loaded ad is inflated into a layout and handed to
 * the listener as a view.
 */
public class OnewayBannerAD implements IBannerAD, OWFeedAdListener, OWFeedAdEventListener {
    public final static String POS_ID = "YOUR_ONEWAY_BANNER_PLACEMENT_ID";
    private Activity activity;
    private OWFeedAd owFeedAd;
    String TAG = OnewayBannerAD.class.getSimpleName();
    private BannerADListener mListener;
    public OnewayBannerAD(Activity activity, BannerADListener listener) {
        this.activity = activity;
        mListener = listener;
        // The SDK is initialised before OWFeedAd is created.
        MyApplication.getInstance().getAdAgent().initOnewaySDK();
        owFeedAd = new OWFeedAd(activity, POS_ID);
    }


    @Override
    public void loadBanner() {
        Log.v(TAG, "-----------loadBanner------");
        // After destoryBanner the feed ad is null and never recreated, so loading becomes a no-op.
        if (owFeedAd != null) {
            owFeedAd.load(this);
        }
    }

    @Override
    public void destoryBanner() {
        if (owFeedAd != null) {
            // Only the reference is dropped; the listener is kept.
            owFeedAd = null;
        }
    }

    /**
     * Callback for feed ad loaded failed.
     */
    @Override
    public void onError(OnewaySdkError errorCode, String msg) {
        // Like an empty list, a failed load is an error for both the listener and the ad agent.
        Log.v(TAG, "--------------oneway feed onError " + errorCode + ":" + msg + "----------------");
        if (mListener != null) {
            mListener.onBannerError(msg);
        }
        MyApplication.getInstance().getAdAgent().onBannerError(msg);
    }

    /**
     * Callback for feed ad loaded success.
     * @param list loaded feed ads; only the first one is shown.
     */
    @Override
    public void onAdLoad(List<IFeedAd> list) {
        // A null or empty list counts as an error for both the listener and the ad agent.
        if (list != null && !list.isEmpty()) {
            showAd(list.get(0));
        } else {
            Log.v(TAG, "广告数据为空");
            if (mListener != null) {
                mListener.onBannerError("广告数据为空");
            }
            MyApplication.getInstance().getAdAgent().onBannerError("广告数据为空");
        }
    }

    private void showAd(IFeedAd feedAd) {
        // Any exception while inflating or binding is logged, and the listener then gets no
        // onBannerReady.
        try {
            View view = View.inflate(activity, R.layout.item_oneway_feed_ad, null);
            if (view != null) {
                TextView titleTextView = view.findViewById(R.id.item_tv_title);
                ImageView bgImageView = view.findViewById(R.id.item_img_bg);
                ImageView logoImageView = view.findViewById(R.id.item_img_icon);
                titleTextView.setText(feedAd.getTitle());
                //set ad icon image.
                Glide.with(activity.getApplicationContext()).load(feedAd.getIconImage()).into(logoImageView);
                //only the first image is shown.
                Glide.with(activity.getApplicationContext()).load(feedAd.getImages().get(0)).into(bgImageView);
                //first argument is the layout which contains this feed ad.
                //second argument receives the exposure and click events of the ad.
                feedAd.handleAdEvent((ViewGroup)view, new OWFeedAdEventListener() {
                    // Events for this view land here, not in the class's own onExposured and
                    // onClicked.
                    @Override
                    public void onExposured(IFeedAd iFeedAd) {
                        Log.v(TAG, "feed ad showed: " + feedAd.getTitle());
                    }

                    @Override
                    public void onClicked(IFeedAd iFeedAd) {
                        Log.v(TAG, "feed ad clicked: " + feedAd.getTitle());
                    }
                });
                // The view is handed over only after event handling is attached to it.
                if (mListener != null) {
                    mListener.onBannerReady(view);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Callback for feed ad exposured.
     */
    @Override
    public void onExposured(IFeedAd iFeedAd) {

    }

    /**
     * Callback for feed ad clicked.
     */
    @Override
    public void onClicked(IFeedAd iFeedAd) {

    }
}
