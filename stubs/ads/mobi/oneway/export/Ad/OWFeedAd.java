// Stand-in for the Oneway ad SDK (not the real SDK): loads one placeholder feed ad on the main looper (title "Oneway广告", no pictures, plain teal), or answers no-fill when OnewaySdk.noFill is set.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import mobi.oneway.export.AdListener.feed.OWFeedAdEventListener;
import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.feed.IFeedAd;

public class OWFeedAd {

    static final int COLOR = 0xFF00897B;

    private final Activity activity;
    private final String placementId;

    public OWFeedAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    public void load(OWFeedAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (OnewaySdk.noFill) {
                listener.onError(OnewaySdkError.NO_FILL, "没有广告填充");
                return;
            }
            listener.onAdLoad(Collections.singletonList(new PlaceholderFeedAd()));
        });
    }

    /**
     * The placeholder has no icon and one image slot without a picture (null), so an image loader
     * shows nothing there; the ad's own colour goes on the layout it is shown in.
     */
    private static class PlaceholderFeedAd implements IFeedAd {

        @Override
        public String getTitle() {
            return "Oneway广告";
        }

        @Override
        public String getIconImage() {
            return null;
        }

        @Override
        public List<String> getImages() {
            return Collections.singletonList(null);
        }

        @Override
        public void handleAdEvent(ViewGroup adView, OWFeedAdEventListener listener) {
            adView.setBackgroundColor(COLOR);
            adView.setOnClickListener(v -> listener.onClicked(this));
            new Handler(Looper.getMainLooper()).post(() -> listener.onExposured(this));
        }
    }
}
