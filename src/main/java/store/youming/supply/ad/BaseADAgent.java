package store.youming.supply.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;
import com.vivo.mobilead.manager.VivoAdManager;

import mobi.oneway.export.Ad.OnewaySdk;

import store.youming.supply.R;

/**
 * 广告代理
 * Initialises the ad SDKs, builds the banner and reward video of the current ad channel, and moves
 * on to the next initialised channel when an ad fails.
 */
public class BaseADAgent {

    /**
     * 广告渠道
     */
    public enum ADChannel {
        GDT, KS, SIGMOB, ONEWAY, VIVO, MINTEGRAL, BAIDU
    }

    String TAG = BaseADAgent.class.getSimpleName();

    private static final String KS_APPID = "YOUR_KS_APP_ID";
    private static final String ONEWAY_PUBLISH_ID = "YOUR_ONEWAY_PUBLISH_ID";
    private static final String VIVO_MEDIA_ID = "YOUR_VIVO_MEDIA_ID";
    private static final String MINTEGRAL_APPID = "YOUR_MINTEGRAL_APP_ID";
    private static final String MINTEGRAL_APP_KEY = "YOUR_MINTEGRAL_APP_KEY";

    /**
     * The order in which failures move from one channel to the next, wrapping at the end. BAIDU
     * has no ad classes and is never moved to.
     */
    private static final ADChannel[] CHANNEL_ORDER = {
            ADChannel.GDT, ADChannel.KS, ADChannel.SIGMOB, ADChannel.ONEWAY, ADChannel.VIVO, ADChannel.MINTEGRAL
    };

    private final Context context;
    private ADChannel currentADChannel;
    /**
     * The reward video last built by showVedio, kept until destoryVedio or the next showVedio.
     */
    private IAwardVedioAD awardVedioAD;
    /**
     * The channel whose reward video showVedio built last; a video error moves on from it.
     */
    private ADChannel awardVedioChannel;

    /**
     * Starts on the channel named by the string resource ad_channel.
     */
    public BaseADAgent(Context context) {
        this.context = context;
        currentADChannel = ADChannel.valueOf(context.getString(R.string.ad_channel));
    }

    public ADChannel getCurrentADChannel() {
        return currentADChannel;
    }

    public void initGTDAdSdk() {
        if (!GDTAdSdk.isInited()) {
            GDTAdSdk.init(context, UnionAwardVedioAD.APPID);
        }
    }

    public void initKsAdSDK() {
        if (!KsAdSDK.isInited()) {
            KsAdSDK.init(context, new SdkConfig.Builder().appId(KS_APPID).build());
        }
    }

    public void initSigmob() {
        if (!WindAds.isInited()) {
            WindAds.sharedAds().startWithOptions(context, new WindAdOptions(SigmobAwardVedioAD.APPID, SigmobAwardVedioAD.APP_KEY));
        }
    }

    public void initOnewaySDK() {
        if (!OnewaySdk.isInited()) {
            OnewaySdk.configure(context, ONEWAY_PUBLISH_ID);
        }
    }

    public void initVivoAd() {
        if (!VivoAdManager.isInited()) {
            VivoAdManager.getInstance().init(context, VIVO_MEDIA_ID);
        }
    }

    public void initMintegralSDK() {
        if (!MBridgeSDK.isInited()) {
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            sdk.init(sdk.getMBConfigurationMap(MINTEGRAL_APPID, MINTEGRAL_APP_KEY), context);
        }
    }

    public boolean isInitedGDT() {
        return GDTAdSdk.isInited();
    }

    public boolean isInitedKsAdSDK() {
        return KsAdSDK.isInited();
    }

    public boolean isIniteDSigmob() {
        return WindAds.isInited();
    }

    public boolean isInitedOnewaySDK() {
        return OnewaySdk.isInited();
    }

    public boolean isInitedVivoSDK() {
        return VivoAdManager.isInited();
    }

    /**
     * Builds the banner of the current channel. Returns null on BAIDU, which has no banner.
     */
    public IBannerAD getBannerAD(Activity activity, BannerADListener listener) {
        switch (currentADChannel) {
            case GDT:
                return new UnionBannerAD(activity, listener);
            case KS:
                return new KsBannerAD(activity, listener);
            case SIGMOB:
                return new SigmobBannerAD(activity, listener);
            case ONEWAY:
                return new OnewayBannerAD(activity, listener);
            case VIVO:
                return new VivoBannerAD(activity, listener);
            case MINTEGRAL:
                return new MintegralBannerAD(activity, listener);
            default:
                return null;
        }
    }

    /**
     * bannerAD is null when no banner was ever requested.
     */
    public void destoryBanner(IBannerAD bannerAD) {
        if (bannerAD != null) {
            bannerAD.destoryBanner();
        }
    }

    /**
     * Builds the reward video of the current channel, or of the next channel that has one (KS has
     * none), keeps it and shows it. A video still kept from an earlier call is released first.
     * @param type 1 新消息奖励，其他 拨打电话奖励
     */
    public void showVedio(Activity activity, AwardVedioADListener listener, int type) {
        destoryVedio();
        ADChannel channel = currentADChannel;
        IAwardVedioAD vedioAD = createAwardVedioAD(channel, activity, listener);
        while (vedioAD == null) {
            channel = nextChannel(channel);
            vedioAD = createAwardVedioAD(channel, activity, listener);
        }
        Log.v(TAG, "--------------showVedio: " + channel + ", " + type + "-------------");
        awardVedioChannel = channel;
        awardVedioAD = vedioAD;
        awardVedioAD.showVedio(type);
    }

    /**
     * Releases the kept reward video, if any.
     */
    public void destoryVedio() {
        if (awardVedioAD != null) {
            awardVedioAD.destoryVedio();
            awardVedioAD = null;
        }
    }

    /**
     * A banner failed: later banners and videos come from the next initialised channel.
     */
    public void onBannerError(String msg) {
        Log.v(TAG, "--------------onBannerError: " + currentADChannel + ", " + msg);
        moveToNextChannel();
    }

    /**
     * A reward video failed: later banners and videos come from the first initialised channel
     * after the one that built the video.
     */
    public void onAwardError(String msg) {
        Log.v(TAG, "--------------onAwardError: " + currentADChannel + ", " + msg);
        // On KS the video came from a later channel; moving on from KS would land on that channel.
        if (awardVedioChannel != null) {
            currentADChannel = awardVedioChannel;
        }
        moveToNextChannel();
    }

    private IAwardVedioAD createAwardVedioAD(ADChannel channel, Activity activity, AwardVedioADListener listener) {
        switch (channel) {
            case GDT:
                return new UnionAwardVedioAD(activity, listener);
            case SIGMOB:
                return new SigmobAwardVedioAD(activity, listener);
            case ONEWAY:
                return new OnewayAwardVedioAD(activity, listener);
            case VIVO:
                return new VivoAwardVedioAD(activity, listener);
            case MINTEGRAL:
                return new MintegralAwardVedioAD(activity, listener);
            default:
                return null;
        }
    }

    /**
     * The channel after the given one in CHANNEL_ORDER, wrapping at the end. BAIDU is followed by
     * GDT.
     */
    private ADChannel nextChannel(ADChannel channel) {
        int index = -1;
        for (int i = 0; i < CHANNEL_ORDER.length; i++) {
            if (CHANNEL_ORDER[i] == channel) {
                index = i;
            }
        }
        return CHANNEL_ORDER[(index + 1) % CHANNEL_ORDER.length];
    }

    /**
     * Moves to the first initialised channel after the current one. The channel stays when no
     * other is initialised.
     */
    private void moveToNextChannel() {
        ADChannel channel = currentADChannel;
        for (int i = 0; i < CHANNEL_ORDER.length; i++) {
            channel = nextChannel(channel);
            if (channel != currentADChannel && isInited(channel)) {
                currentADChannel = channel;
                Log.v(TAG, "--------------current ad channel: " + currentADChannel);
                return;
            }
        }
    }

    private boolean isInited(ADChannel channel) {
        switch (channel) {
            case GDT:
                return isInitedGDT();
            case KS:
                return isInitedKsAdSDK();
            case SIGMOB:
                return isIniteDSigmob();
            case ONEWAY:
                return isInitedOnewaySDK();
            case VIVO:
                return isInitedVivoSDK();
            case MINTEGRAL:
                return MBridgeSDK.isInited();
            default:
                return false;
        }
    }
}
