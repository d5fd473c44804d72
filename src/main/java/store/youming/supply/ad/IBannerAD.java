package store.youming.supply.ad;

/**
 * Banner广告
 * The banner classes of each ad channel implement this; the ad agent builds them.
 */
public interface IBannerAD {

    /**
     * Requests the banner. The view reaches the BannerADListener given at construction.
     */
    void loadBanner();

    /**
     * Releases the banner. Called through the ad agent.
     */
    void destoryBanner();
}
