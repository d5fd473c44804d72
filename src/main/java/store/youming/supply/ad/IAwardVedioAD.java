package store.youming.supply.ad;

/**
 * 激励视频广告
 * The video classes of each ad channel implement this; the ad agent builds and keeps them.
 */
public interface IAwardVedioAD {

    /**
     * Loads the video and plays it once loaded.
     * @param type 1 新消息奖励，其他 拨打电话奖励
     */
    void showVedio(int type);

    /**
     * Releases the video. Later callbacks reach no listener.
     */
    void destoryVedio();
}
