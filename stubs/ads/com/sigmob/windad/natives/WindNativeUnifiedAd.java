// Stand-in for the Sigmob ad SDK (not the real SDK): loads placeholder native ads on the main looper, or answers no-fill when WindAds.noFill is set.
package com.sigmob.windad.natives;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import java.util.ArrayList;
import java.util.List;

public class WindNativeUnifiedAd {

    private final Context context;
    private final WindNativeAdRequest request;
    private final List<NativeADData> nativeADDataList = new ArrayList<>();
    private boolean destroyed;

    public WindNativeUnifiedAd(Context context, WindNativeAdRequest request) {
        this.context = context;
        this.request = request;
    }

    public void loadAd(NativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (WindAds.noFill) {
                listener.onError(WindAdError.ERROR_AD_NOT_FILL, request.placementId);
                return;
            }
            nativeADDataList.clear();
            // Always gives at least one ad and exactly the requested count above that, whereas the
            // real SDK may return fewer ads than asked.
            for (int i = 0; i < Math.max(1, request.adCount); i++) {
                nativeADDataList.add(new NativeADData());
            }
            listener.onFeedAdLoad(request.placementId);
        });
    }

    public List<NativeADData> getNativeADDataList() {
        return nativeADDataList;
    }

    public void destroy() {
        destroyed = true;
        nativeADDataList.clear();
    }

    public interface NativeAdLoadListener {
        void onError(WindAdError error, String placementId);

        void onFeedAdLoad(String placementId);
    }
}
