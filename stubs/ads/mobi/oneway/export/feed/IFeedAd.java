// Stand-in for the Oneway ad SDK (not the real SDK): one feed ad, shown in the app's own layout.
package mobi.oneway.export.feed;

import android.view.ViewGroup;

import java.util.List;

import mobi.oneway.export.AdListener.feed.OWFeedAdEventListener;

public interface IFeedAd {
    String getTitle();

    String getIconImage();

    List<String> getImages();

    void handleAdEvent(ViewGroup adView, OWFeedAdEventListener listener);
}
