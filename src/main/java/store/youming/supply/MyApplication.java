/*
 * Holds app-wide services: the Hawk store, the ad agent, the WeChat API handle and the loading of
 * the current user. onCreate sets the static instance, initialises Hawk and builds the ad agent,
 * while ad SDKs start only when initAd is called and the WeChat API is registered on the first
 * sendToWX. loadYmUserInfo fetches user and region data on a worker thread, writes regions,
 * channels, types and the user into Hawk, then broadcasts INTENT_ACTION_YM_USER_STATUS for
 * MainActivity's receiver.
 */
package store.youming.supply;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import store.youming.supply.ad.BaseADAgent;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.BizOpportunity;
import store.youming.supply.beans.Region;
import store.youming.supply.beans.User;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.ToastUtil;

/**
 * 应用入口：本地存储、广告代理、微信接口和当前用户信息
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * 微信开放平台 AppID
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * 分享到微信的页面
     */
    private static final String SHARE_URL = "https://www.supply.example/";

    private static MyApplication instance;
    private BaseADAgent adAgent;
    private IWXAPI iwxapi;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance works for every component created after the application.
        instance = this;
        // Hawk is ready before any activity reads it, SplashActivity included.
        Hawk.init(this).build();
        // The agent exists from the start, so a restored MainActivity can ask it for banners.
        adAgent = new BaseADAgent(this);
    }

    /**
     * 分发渠道，本包为 ym
     */
    public String getChannel() {
        return getString(R.string.app_channel);
    }

    /**
     * 注册到微信
     */
    public void regToWx() {
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
    }

    /**
     * Sends a request to the WeChat app. Its answer comes back through WXEntryActivity.
     */
    public boolean sendToWX(BaseReq req) {
        // Registers on first use, so callers need not call regToWx beforehand.
        if (iwxapi == null) {
            regToWx();
        }
        return iwxapi.sendReq(req);
    }

    /**
     * 分享应用到微信好友
     */
    public void shareToWechat() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = SHARE_URL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.share_title);
        msg.description = getString(R.string.share_description);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" followed by the current time in milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        sendToWX(req);
    }

    /**
     * 初始化各广告SDK
     */
    public void initAd() {
        // Each init call checks its SDK's own inited flag first, so calling initAd again starts
        // nothing twice.
        adAgent.initGTDAdSdk();
        adAgent.initKsAdSDK();
        adAgent.initSigmob();
        adAgent.initOnewaySDK();
        adAgent.initVivoAd();
        adAgent.initMintegralSDK();
    }

    public BaseADAgent getAdAgent() {
        return adAgent;
    }

    /**
     * True once a user has been loaded and stored, together with its regions, channels and types.
     */
    public boolean isNotTempUser() {
        return Hawk.get("YM_USER") != null;
    }

    /**
     * 未付费用户：没有用户、匿名用户或免费用户
     */
    public boolean isUnpayUser(User user) {
        // A null user counts as unpaid, so callers may pass Hawk's YM_USER before any load has
        // finished.
        return user == null || user.isAnonymous() || user.isFreeMarket();
    }

    /**
     * Loads the current user (anonymous without a token) and the regions on a worker thread,
     * stores them with the user's channels and the opportunity types, then sends
     * INTENT_ACTION_YM_USER_STATUS inside the app.
     */
    public void loadYmUserInfo() {
        // Runs off the main thread because OkHttp's execute blocks; the two requests run one after
        // the other on this thread.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // If either request throws, no Hawk write happens, so Hawk keeps whatever an
                // earlier load stored.
                JsonObject userObj = post(client, "https://backend.example/api/user/info");
                JsonObject regionObj = post(client, "https://api.example/api/regions/all");

                // Gson yields null for a JSON-null user field, which MainActivity and isUnpayUser
                // treat as no user.
                User user = GsonUtil.gson().fromJson(userObj.get("user"), User.class);
                List<BizChannel> channels = GsonUtil.gson().fromJson(userObj.get("channels"),
                        new TypeToken<List<BizChannel>>() {}.getType());
                List<Region> regions = new ArrayList<>();
                // The nationwide entry with id -1 is put first, so index 0 of the stored regions
                // list is 全国 and server regions start at index 1.
                Region all = new Region();
                all.setId(-1l);
                all.setName("全国");
                regions.add(all);
                regions.addAll(GsonUtil.gson().fromJson(regionObj.get("data"),
                        new TypeToken<List<Region>>() {}.getType()));
                // Names are stored in enum order, so index 0 is 供应 and index 1 is 需求, matching
                // OpportunityType.values().
                List<String> types = new ArrayList<>();
                for (BizOpportunity.OpportunityType type : BizOpportunity.OpportunityType.values()) {
                    types.add(type.getDesc());
                }
                Hawk.put("regions", regions);
                // A missing channel list is stored as empty so readers get a list, and
                // MainActivity still treats empty as an incomplete profile.
                Hawk.put("channels", channels == null ? new ArrayList<BizChannel>() : channels);
                Hawk.put("types", types);
                // Stored after the lists, so a user found in Hawk implies regions, channels and
                // types were written by the same load.
                Hawk.put("YM_USER", user);

                Intent intent = new Intent("INTENT_ACTION_YM_USER_STATUS");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } catch (Exception e) {
                // Network, HTTP status and parsing failures all end here; nothing is stored and no
                // broadcast is sent.
                Log.e(TAG, "加载用户信息出错", e);
                ToastUtil.showToast(this, getText(R.string.request_error).toString());
            }
        }).start();
    }

    /**
     * Posts an empty JSON body with the token stored under ymUserToken as the Authorization header
     * and returns the reply parsed as a JSON object. A non-2xx status throws IllegalStateException
     * carrying the URL and code, and try-with-resources closes the response on every path.
     */
    private JsonObject post(OkHttpClient client, String url) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("content-type", "application/json")
                .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                .post(RequestBody.create("", Constant.JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException(url + " " + response.code());
            }
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
