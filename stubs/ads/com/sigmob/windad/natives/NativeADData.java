// Stand-in for the Sigmob ad SDK (not the real SDK): one placeholder native ad, a single-image ad titled "Sigmob广告" whose images are plain green.
package com.sigmob.windad.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sigmob.windad.WindAdError;

import java.util.List;

public class NativeADData {

    private static final int COLOR = 0xFF388E3C;
    /** Pattern of a single large image. */
    private static final int PATTERN_SINGLE_IMAGE = 1;

    private NativeADEventListener eventListener;
    private DislikeInteractionCallback dislikeCallback;
    private NativeADMediaListener mediaListener;
    private boolean destroyed;

    NativeADData() {
    }

    public String getTitle() {
        return "Sigmob广告";
    }

    /** The placeholder has no icon. */
    public String getIconUrl() {
        return null;
    }

    /** The placeholder has no description. */
    public String getDesc() {
        return null;
    }

    /** The placeholder has no ad logo. */
    public Bitmap getAdLogo() {
        return null;
    }

    public int getAdPatternType() {
        return PATTERN_SINGLE_IMAGE;
    }

    /** The placeholder has no call-to-action text. */
    public String getCTAText() {
        return null;
    }

    /**
     * Builds the ad view through the render, puts it into the container and lets the render fill
     * it.
     */
    public void connectAdToView(Activity activity, WindNativeAdContainer container, WindNativeAdRender<NativeADData> render) {
        View view = render.createView(activity, getAdPatternType());
        container.removeAllViews();
        container.setBackgroundColor(COLOR);
        container.addView(view);
        render.renderAdView(view, this);
    }

    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    /**
     * Clicks on the click and creative views are reported as ad clicks; a click on the dislike view
     * shows the dislike choice and picks it. The exposure is reported on the main looper.
     */
    public void bindViewForInteraction(Context context, View view, List<View> clickViews, List<View> creativeViews,
                                       View dislikeView, NativeADEventListener listener) {
        eventListener = listener;
        View.OnClickListener click = v -> {
            if (!destroyed && eventListener != null) {
                eventListener.onADClicked();
            }
        };
        for (View v : clickViews) {
            v.setOnClickListener(click);
        }
        for (View v : creativeViews) {
            v.setOnClickListener(click);
        }
        if (dislikeView != null) {
            dislikeView.setOnClickListener(v -> {
                if (dislikeCallback != null) {
                    dislikeCallback.onShow();
                    dislikeCallback.onSelected(0, null, true);
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && eventListener != null) {
                eventListener.onADExposed();
            }
        });
    }

    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {
        for (ImageView imageView : imageViews) {
            imageView.setImageDrawable(new ColorDrawable(COLOR));
        }
    }

    public void bindMediaView(Context context, ViewGroup mediaLayout, NativeADMediaListener listener) {
        mediaListener = listener;
        View media = new View(context);
        media.setBackgroundColor(COLOR);
        mediaLayout.removeAllViews();
        mediaLayout.addView(media, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && mediaListener != null) {
                mediaListener.onVideoLoad();
            }
        });
    }

    public void startVideo() {
        if (mediaListener != null) {
            mediaListener.onVideoStart();
        }
    }

    public void pauseVideo() {
        if (mediaListener != null) {
            mediaListener.onVideoPause();
        }
    }

    public void stopVideo() {
        if (mediaListener != null) {
            mediaListener.onVideoCompleted();
        }
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
        dislikeCallback = null;
        mediaListener = null;
    }

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    public interface NativeADMediaListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoError(WindAdError error);

        void onVideoLoad();
    }
}
