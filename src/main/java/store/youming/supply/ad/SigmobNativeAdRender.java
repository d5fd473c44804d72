/*
 * Fills a native ad layout from a NativeADData and binds it to the ad SDK for clicks, exposure and
 * video. createView returns one inflated view per ad type and saves the context. renderAdView then
 * finds the child views and fills in the icon, title, description and ad logo. It picks an image
 * or video layout from the ad's pattern type and binds the views for interaction. The context
 * saved by createView is what renderAdView uses, so createView has to run first.
 */
package store.youming.supply.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.natives.NativeADData;
import com.sigmob.windad.natives.NativeADEventListener;
import com.sigmob.windad.natives.WindNativeAdRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import store.youming.supply.R;

public class SigmobNativeAdRender implements WindNativeAdRender<NativeADData> {
    private final static String TAG = "SigmobNativeAdRender";

    /**
     * Holds one inflated view per sdkAdType, reused on later createView calls for the same type;
     * entries are never removed, so each type is inflated at most once per instance.
     */
    private Map<Integer, View> developViewMap = new HashMap<>();
    /**
     * Set by each createView call and used by renderAdView for Glide and the SDK bind calls; it
     * stays null until createView has run.
     */
    private Context context;
    public SigmobNativeAdRender() {
        super();
    }

    @Override
    public View createView(Context context,
                           int sdkAdType) {
        Log.v(TAG,"---------createView----------" + sdkAdType);
        this.context = context;
        View view = developViewMap.get(sdkAdType);
        if (view == null) {
            if (sdkAdType == 1) {
                view  = LayoutInflater.from(context).inflate(R.layout.native_ad_item_small, null);
            } else {
                view  = LayoutInflater.from(context).inflate(R.layout.native_ad_item_small, null);
            }
            developViewMap.put(sdkAdType, view);
        }
        // A cached view may still sit in the container it was added to last time. It is detached
        // here because adding a view that already has a parent throws IllegalStateException.
        if (view != null) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }



    /**
     * These fields are re-pointed at the given view on every renderAdView, so the listeners of an
     * earlier ad find its own views rather than these.
     */
    private ImageView img_logo,ad_logo,img_dislike;
    private TextView text_title,text_desc;
    private Button mCTAButton;
    private View mButtonsContainer;
    private Button mPlayButton;
    private Button mPauseButton;
    private Button mStopButton;
    private FrameLayout mMediaViewLayout;
    private LinearLayout native_3img_ad_container;
    private ImageView img_1, img_2, img_3;

    private ImageView mImagePoster;

    /**
     * Re-reads every child field from the given view before anything else, so the later steps act
     * on this view even when several cached views exist. ad is final because the listeners below
     * capture it.
     */
    @Override
    public void renderAdView(View view,
                             final NativeADData ad) {



        Log.v(TAG, "renderAdView:" + ad.getTitle());

        img_logo = view.findViewById(R.id.img_logo);

        ad_logo = view.findViewById(R.id.channel_ad_logo);

        img_dislike = view.findViewById(R.id.iv_dislike);

        text_desc = view.findViewById(R.id.text_desc);

        mButtonsContainer = view.findViewById(R.id.video_btn_container);
        mPlayButton = view.findViewById(R.id.btn_play);
        mPauseButton = view.findViewById(R.id.btn_pause);
        mStopButton = view.findViewById(R.id.btn_stop);

        mMediaViewLayout = view.findViewById(R.id.media_layout);

        mImagePoster = view.findViewById(R.id.img_poster);

        native_3img_ad_container = view.findViewById(R.id.native_3img_ad_container);
        img_1 = view.findViewById(R.id.img_1);
        img_2 = view.findViewById(R.id.img_2);
        img_3 = view.findViewById(R.id.img_3);

        text_title = view.findViewById(R.id.text_title);

        mCTAButton = view.findViewById(R.id.btn_cta);

        Log.i(TAG,"---------------icon url: "+ad.getIconUrl());
        // Glide loads the icon asynchronously with the application context, so the request is not
        // tied to an activity's lifetime. With no URL the icon is set to GONE and takes no space.
        if ( !TextUtils.isEmpty( ad.getIconUrl())) {
            img_logo.setVisibility(View.VISIBLE);
            Glide.with(context.getApplicationContext()).load(ad.getIconUrl()).into(img_logo);
        } else {
            img_logo.setVisibility(View.GONE);
        }


        // Title and description are only written when non-empty; otherwise the reused view keeps
        // the text it showed before.
        if ( !TextUtils.isEmpty( ad.getTitle())) {
            text_title.setText(ad.getTitle());
        }


        if (!TextUtils.isEmpty(ad.getDesc()))
            text_desc.setText(ad.getDesc());

        // A non-null bitmap is shown directly; null hides the logo slot.
        if (ad.getAdLogo() != null) {
            ad_logo.setVisibility(View.VISIBLE);
            ad_logo.setImageBitmap(ad.getAdLogo());
        } else {
            ad_logo.setVisibility(View.GONE);
        }

        // The whole ad view is always clickable, and the image branches below add their image area
        // as well.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(view);

        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(mCTAButton);


        List<ImageView> imageViews = new ArrayList<>();
        int patternType = ad.getAdPatternType();
        Log.v(TAG,"patternType:" + patternType);
        // Pattern 3 shows the three-image strip, 1 and 2 show the single poster, and 4 is handled
        // after binding. For any other value no visibility changes here and imageViews stays
        // empty, so both the image and the video binding below are skipped.
        switch (patternType) {
            case 3:
                native_3img_ad_container.setVisibility(View.VISIBLE);
                mImagePoster.setVisibility(View.GONE);

                mButtonsContainer.setVisibility(View.GONE);
                mMediaViewLayout.setVisibility(View.GONE);
                clickViews.add(native_3img_ad_container);


                imageViews.add(img_1);
                imageViews.add(img_2);
                imageViews.add(img_3);
                break;
            // Left empty so imageViews stays empty and the video branch after
            // bindViewForInteraction runs.
            case 4:

                break;
            case 1:
            case 2:


                mImagePoster.setVisibility(View.VISIBLE);
                mButtonsContainer.setVisibility(View.GONE);

                native_3img_ad_container.setVisibility(View.GONE);
                mMediaViewLayout.setVisibility(View.GONE);

                clickViews.add(mImagePoster);

                imageViews.add(mImagePoster);

                break;
        }

        // Registers the click, creative and dislike views with the SDK. The listener only logs,
        // except for status changes, which rewrite the CTA button.
        ad.bindViewForInteraction(context, view, clickViews, creativeViews, img_dislike, new NativeADEventListener() {
            @Override
            public void onADExposed() {

                Log.v(TAG, "------------------onADExposed: ");

            }

            @Override
            public void onADClicked() {


                Log.v(TAG, "------------------onADClicked: ");
            }

            @Override
            public void onADError(WindAdError error) {

                Log.v(TAG, "------------------onADError error code :" + error.toString());

            }

            @Override
            public void onADStatusChanged(String status) {
                Log.v(TAG, "----------------onADStatusChanged: " + status);
                // A status string replaces the CTA text, and an empty status hides the button, as
                // updateAdAction does for the initial text.
                updateAdAction(view.findViewById(R.id.btn_cta), status);
            }

        });


        // Example: pattern 3 puts img_1 to img_3 into imageViews, so all three go to
        // bindImageViews; pattern 4 leaves the list empty and falls through to the media branch.
        if (!imageViews.isEmpty()) {
            ad.bindImageViews(context, imageViews, 0);
        } else if (patternType == 4) {
            mImagePoster.setVisibility(View.GONE);
            native_3img_ad_container.setVisibility(View.GONE);
            mMediaViewLayout.setVisibility(View.VISIBLE);


            ad.bindMediaView(context, mMediaViewLayout, new NativeADData.NativeADMediaListener() {
                @Override
                public void onVideoStart() {
                    Log.d(TAG, "onVideoStart: ");
                }

                @Override
                public void onVideoPause() {
                    Log.d(TAG, "onVideoPause: ");
                }

                @Override
                public void onVideoResume() {
                    Log.d(TAG, "onVideoResume: ");
                }

                @Override
                public void onVideoCompleted() {
                    Log.d(TAG, "onVideoCompleted: ");
                }

                @Override
                public void onVideoError(WindAdError error) {
                    Log.d(TAG, "onVideoError: " + error.toString());
                }

                @Override
                public void onVideoLoad() {
                    Log.d(TAG, "onVideoLoad: ");
                }
            });
            // The play, pause and stop buttons appear only for video ads and drive the bound media
            // through the ad's own methods.
            mButtonsContainer.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares by id, so the buttons of this ad's view match even after another ad
                    // was rendered into a different view.
                    if (v.getId() == R.id.btn_play) {
                        ad.startVideo();
                    } else if (v.getId() == R.id.btn_pause) {
                        ad.pauseVideo();
                    } else if (v.getId() == R.id.btn_stop) {
                        ad.stopVideo();
                    }
                }
            };
            mPlayButton.setOnClickListener(listener);
            mPauseButton.setOnClickListener(listener);
            mStopButton.setOnClickListener(listener);

        }


        // Runs after binding so the ad's CTA text lands on the button last; empty text leaves the
        // button INVISIBLE.
        String ctaText = ad.getCTAText();
        Log.v(TAG, "ctaText:" + ctaText);
        updateAdAction(mCTAButton, ctaText);

    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does not move
     * when there is no call to action.
     */
    private void updateAdAction(Button ctaButton, String cta) {
        if (!TextUtils.isEmpty(cta)) {
            ctaButton.setText(cta);
            ctaButton.setVisibility(View.VISIBLE);
        } else {
            ctaButton.setVisibility(View.INVISIBLE);
        }
    }
}
