package store.youming.supply.ad;

import android.view.View;

/**
 * Banner广告回调
 */
public interface BannerADListener {

    /**
     * The banner view is ready to be put into the page.
     */
    void onBannerReady(View bannerView);

    /**
     * The user closed the banner.
     */
    void onBannerADClose();

    /**
     * The banner could not be loaded.
     */
    void onBannerError(String msg);
}
