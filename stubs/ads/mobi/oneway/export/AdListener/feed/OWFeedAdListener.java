// Stand-in for the Oneway ad SDK (not the real SDK): feed load callbacks.
package mobi.oneway.export.AdListener.feed;

import java.util.List;

import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.export.feed.IFeedAd;

public interface OWFeedAdListener {
    void onError(OnewaySdkError error, String message);

    void onAdLoad(List<IFeedAd> ads);
}
