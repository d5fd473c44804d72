package store.youming.supply.ad;

/**
 * 激励视频广告回调
 */
public interface AwardVedioADListener {

    /**
     * The video was watched to the end, so the reward is earned. Comes before onAwardADClose.
     */
    void onReward();

    /**
     * The video was closed, rewarded or not.
     */
    void onAwardADClose();

    /**
     * The video could not be loaded or played.
     */
    void onAwardError(String msg);
}
