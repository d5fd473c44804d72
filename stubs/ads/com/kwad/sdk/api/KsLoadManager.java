// Stand-in for the Kuaishou ad SDK (not the real SDK): loads answer on the main looper with a placeholder ad, or no-fill when KsAdSDK.noFill is set.
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class KsLoadManager {

    static final int ERROR_NO_AD = 40003;
    static final String MSG_NO_AD = "没有广告填充";

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        // Answers on the main looper with no network request and ignores the scene's position id,
        // whereas the real SDK fetches from its server; only noFill can make a load fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (KsAdSDK.noFill) {
                listener.onError(ERROR_NO_AD, MSG_NO_AD);
                return;
            }
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(new KsSplashScreenAd());
        });
    }

    public void loadConfigFeedAd(KsScene scene, FeedAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (KsAdSDK.noFill) {
                listener.onError(ERROR_NO_AD, MSG_NO_AD);
                return;
            }
            // Always builds exactly adNum ads, while the real SDK may fill fewer.
            List<KsFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < scene.adNum; i++) {
                ads.add(new KsFeedAd());
            }
            listener.onFeedAdLoad(ads);
        });
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> adList);
    }
}
