/*
 * Shows the phone number of one sales lead behind a rewarded-video gate, and lets the user dial
 * it, apply a pass card, or go to the recharge, pass-card or login screens. When the view is
 * created, the opportunity id is posted to the server on a worker thread and the reply's fields
 * are stored here. Message 0 then goes to a main-looper handler, which decides whether a video ad
 * plays before the content. Network threads and ad callbacks mostly reach the UI through numbered
 * handler messages, which are acted on only while the fragment is added. The two flags
 * isHideContent and isHideReplay select one of three panels in switchViewStatus.
 */
package store.youming.supply.ui.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.AwardVedioADListener;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

/**
 * Receives rewarded-video callbacks (onReward, onAwardADClose, onAwardError) and banner callbacks
 * from the app's ad agent, with this fragment as the listener.
 */
public class CallPhoneFragment extends LoadingFragment implements AwardVedioADListener, BannerADListener {
    String TAG = CallPhoneFragment.class.getSimpleName();
    /**
     * Read once from the "opportunityId" argument. Bundle.getLong yields 0 when the key is absent.
     * It is sent by both loadMobile and applyPassCard.
     */
    Long opportunityId;

    /**
     * true 不显示内容
     * false 显示内容
     */
    boolean isHideContent = true;

    /**
     * true 显示防误点
     * false 显示重播
     */
    boolean isHideReplay = false;

    /**
     * Empty until a server reply supplies a number. doCallPhone opens the dialer only when this is
     * non-empty.
     */
    String mobile = "";
    int remainCallCount;
    /**
     * Overwritten from the stored user in onResume and from server replies. Shown in the
     * remaining-pass-card text. Replies carry it as an int, which widens to long here.
     */
    long passCardNumber = 0;
    /**
     * Identifies the call record that updateCallHistory reports. It stays 0 until a reply carries
     * callHistoryId.
     */
    long callHistoryId;
    /**
     * When true, afterLoadMobile plays a video ad before showing the number, even for a paying
     * user.
     */
    boolean isMarketExpired;
    /**
     * Decides the panel after the ad: true leads to the number (or the replay panel if no reward),
     * false leads to the pass-card panel.
     */
    boolean canCall;

    ViewGroup bannerContainer;
    TextView tvRemianPasscardNumber;
    View rootView;
    Button btnBuyMember;
    LinearLayout llAvoid;
    LinearLayout llReplay;
    LinearLayout llCallPhone;

    /**
     * Message codes: 0 afterLoadMobile, 1 afterApplyPasscard, 2 gotoPassCard, 3 showContent, 4
     * showReplay, 5 showRetrieveCall.
     */
    Handler handler;
    /**
     * Reset to false just before a video is shown and set by onReward, so a reward from an earlier
     * video cannot unlock the current one.
     */
    private boolean rewarded;
    /**
     * Created lazily, once, and only for unpaid users. Released in onDestroy.
     */
    IBannerAD bannerAD;

    public CallPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is cached across view recreations, so views, listeners, the handler and
        // opportunityId are set up only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_call_phone, container, false);
            llCallPhone = rootView.findViewById(R.id.ll_call_phone);
            llAvoid = rootView.findViewById(R.id.ll_avoid);
            llReplay = rootView.findViewById(R.id.ll_replay);
            tvRemianPasscardNumber = rootView.findViewById(R.id.tv_remian_passcard_number);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            opportunityId = getArguments().getLong("opportunityId");

            rootView.findViewById(R.id.btn_call_phone).setOnClickListener((view)->{doCallPhone(view);});
            rootView.findViewById(R.id.btn_share).setOnClickListener((view)->{shareToWechat(view);});
            rootView.findViewById(R.id.btn_recharge).setOnClickListener((view)->{gotoRecharge();});
            btnBuyMember = rootView.findViewById(R.id.btn_buy_member);
            btnBuyMember.setOnClickListener((view)->{gotoRecharge();});
            rootView.findViewById(R.id.btn_buy_member2).setOnClickListener((view)->{gotoRecharge();});
            rootView.findViewById(R.id.btn_apply_passcard).setOnClickListener((view)->{applyPassCard();});
            rootView.findViewById(R.id.btn_get_passcard).setOnClickListener((view)->{gotoPassCard();});
            rootView.findViewById(R.id.btn_replay).setOnClickListener((view)->{showVedioAd();});
            // onCreateView runs on the main thread, so this looper is the main one and every
            // handled message runs there. The isAdded check drops messages that arrive after the
            // fragment is detached.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (isAdded()) {
                        if (msg.what == 0) {
                            afterLoadMobile();
                        } else if (msg.what == 1) {
                            afterApplyPasscard();
                        } else if (msg.what == 2) {
                            gotoPassCard();
                        } else if (msg.what == 3) {
                            showContent();
                        } else if (msg.what == 4) {
                            showReplay();
                        } else if (msg.what == 5) {
                            showRetrieveCall();
                        }
                    }
                }
            };
        }
        // A cached root may still be attached to the container of an earlier view. A view can have
        // only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, including when the cached root is reused, so the number and
        // permissions are fetched again each time.
        loadMobile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buy-member button is shown only for free-market users. With no stored user, the
        // button and passCardNumber keep their earlier state.
        User user = Hawk.get("YM_USER");
        if (user != null) {
            if (user.isFreeMarket()) {
                btnBuyMember.setVisibility(View.VISIBLE);
            } else {
                btnBuyMember.setVisibility(View.GONE);
            }
            passCardNumber = user.getPassCard();
        }
        if (tvRemianPasscardNumber != null) {
            tvRemianPasscardNumber.setText(getString(R.string.remian_passcard_number, passCardNumber));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the video ad and this fragment's banner through the shared ad agent.
        MyApplication.getInstance().getAdAgent().destoryVedio();
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    /**
     * Only keys present in the reply overwrite the fields; absent keys keep their earlier values.
     * A non-successful status sends no message, so the view state is not changed; the loading
     * dialog closes on every path.
     */
    private void loadMobile() {
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    json.put("opportunityId", opportunityId);
                    RequestBody requestBody = RequestBody.create(json.toString(), Constant.JSON);
                    // The Authorization header carries the stored token, or an empty string when
                    // none is saved.
                    Request request = new Request.Builder()
                            .url("https://app-server.example/api/opportunities/mobile")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(requestBody)
                            .build();

                    Response response = client.newCall(request).execute();
                    // A non-2xx status only closes the response. No message and no toast follow,
                    // and the dialog still closes in finally.
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
                        try {
                            if (jsonObject.has("canCall")) {
                                canCall = jsonObject.get("canCall").getAsBoolean();
                            }
                            if (jsonObject.has("mobile")) {
                                mobile = jsonObject.get("mobile").getAsString();
                            }
                            if (jsonObject.has("callHistoryId")) {
                                callHistoryId = jsonObject.get("callHistoryId").getAsLong();
                            }
                            if (jsonObject.has("remainCallCount")) {
                                remainCallCount = jsonObject.get("remainCallCount").getAsInt();
                            }
                            if (jsonObject.has("isMarketExpired")) {
                                isMarketExpired = jsonObject.get("isMarketExpired").getAsBoolean();
                            }
                            if (jsonObject.has("passCardNumber")) {
                                passCardNumber = jsonObject.get("passCardNumber").getAsInt();
                            }
                            // Sent only after every present field has parsed. A field of the wrong
                            // type throws first, so the toast appears and no panel is chosen.
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Example: with canCall true, a paying user whose market has not expired sees the number at
     * once. A free-market user, or one whose market has expired, sees a video first. With canCall
     * false a video is always attempted, and afterward the pass-card panel (message 5) follows
     * whatever the reward.
     */
    private void afterLoadMobile() {
        if (canCall) {
            User user = Hawk.get("YM_USER");
            if ((user != null && user.isFreeMarket()) || isMarketExpired) {
                // 免费市场用户或市场已过期时先播放视频广告
                showVedioAd();
            } else {
                showContent();
            }
        } else {
            showVedioAd();
        }
    }

    /**
     * When no video is needed, the flow pretends a reward happened and goes straight to the close
     * handling. Skipping the ad therefore gives the same result as watching it.
     */
    private void showVedioAd() {
        if (needShowVedio()) {
            rewarded = false;
            MyApplication.getInstance().getAdAgent().showVedio(requireActivity(), this, 0);
        } else {
            rewarded = true;
            handleAwardADClose();
        }
    }

    /**
     * The "ym" channel always shows the video. On other channels Math.random() in [0,1) shows it
     * about half the time; for example, 0.37 shows it and 0.62 skips it.
     */
    private boolean needShowVedio() {
        if ("ym".equals(MyApplication.getInstance().getChannel())) {
            return true;
        }
        return Math.random() < 0.5;
    }

    /**
     * Number panel visible, other panels hidden. Sent after a rewarded (or failed) video when
     * calling is allowed.
     */
    private void showContent() {
        Log.i(TAG, "-----------------showContent------------------------");
        isHideContent = false;
        isHideReplay = true;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Hides the number and shows the pass-card panel with the current count. Used whenever calling
     * is not allowed.
     */
    private void showRetrieveCall() {
        Log.i(TAG, "-----------------showRetrieveCall------------------------");
        isHideContent = true;
        isHideReplay = true;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Hides the number and shows the replay button. Used when calling is allowed but the video
     * closed without a reward; replay calls showVedioAd again.
     */
    private void showReplay() {
        Log.i(TAG, "----------------showAdlessItems---------------------");

        isHideContent = true;
        isHideReplay = false;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Flag table: content hidden with replay hidden shows the pass-card panel; content hidden with
     * replay not hidden shows the replay panel; content not hidden shows only the number panel.
     * Panels use INVISIBLE rather than GONE, so the layout keeps their space.
     */
    private void switchViewStatus() {
        if (isHideContent) {// 隐藏主要内容
            llCallPhone.setVisibility(View.INVISIBLE);
            if (isHideReplay) {// 显示防误点按钮
                tvRemianPasscardNumber.setText(getString(R.string.remian_passcard_number, passCardNumber));
                llAvoid.setVisibility(View.VISIBLE);
                llReplay.setVisibility(View.INVISIBLE);
            } else { // 显示重播按钮
                llAvoid.setVisibility(View.INVISIBLE);
                llReplay.setVisibility(View.VISIBLE);
            }
        } else {// 显示主要内容
            llCallPhone.setVisibility(View.VISIBLE);
            llAvoid.setVisibility(View.INVISIBLE);
            llReplay.setVisibility(View.INVISIBLE);
        }

        // 免费用户显示Banner广告
        User user = Hawk.get("YM_USER");
        // The banner object is created once but loadBanner runs on every switch, so each panel
        // change requests a fresh banner.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    /**
     * Signed-in users have the call reported first, asynchronously, and then get the dialer. The
     * report still goes out when mobile is empty. Others go to login, with popUpTo main_navigation
     * inclusive clearing that graph from the back stack.
     */
    private void doCallPhone(View view) {
        User user = Hawk.get("YM_USER");
        if (user != null && !user.isAnonymous()) {
            updateCallHistory();
            if (!StringUtil.isEmpty(mobile)) {
                // ACTION_DIAL only fills in the dialer and does not place the call, so it needs no
                // call permission.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + mobile));
                startActivity(dialIntent);
            }
        } else {
            Navigation.findNavController(view).navigate(R.id.navigation_login, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .setPopUpTo(R.id.main_navigation, true).build());
        }
    }

    /**
     * The reply body is ignored and closed, and the panel does not change. A network failure only
     * logs and shows a toast.
     */
    private void updateCallHistory() {
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    json.put("callHistoryId", callHistoryId);
                    RequestBody requestBody = RequestBody.create(json.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://app-server.example/api/callHistory/called")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(requestBody)
                            .build();

                    // execute() blocks this worker thread, and close() releases the connection
                    // whatever the status.
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * A signed-in user posts the opportunity id to request a pass card. Anonymous or missing users
     * are sent to login instead.
     */
    private void applyPassCard() {
        User user = Hawk.get("YM_USER");
        if (user != null && !user.isAnonymous()) {
            showLoadDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        JSONObject json = new JSONObject();
                        json.put("opportunityId", opportunityId);
                        RequestBody requestBody = RequestBody.create(json.toString(), Constant.JSON);
                        Request request = new Request.Builder()
                                .url("https://app-server.example/api/callPhone/applyPasscard")
                                .addHeader("content-type", "application/json")
                                .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                                .post(requestBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
                            // "success" true unlocks the number and sends message 1. "success"
                            // false or missing sends message 2, which opens the pass-card screen.
                            // A non-2xx reply sends nothing.
                            if (jsonObject.has("success")) {
                                if (jsonObject.get("success").getAsBoolean()) {
                                    // Set directly rather than read from the reply, because a
                                    // successful application is what grants calling.
                                    canCall = true;
                                    if (jsonObject.has("mobile")) {
                                        mobile = jsonObject.get("mobile").getAsString();
                                    }
                                    if (jsonObject.has("callHistoryId")) {
                                        callHistoryId = jsonObject.get("callHistoryId").getAsLong();
                                    }
                                    if (jsonObject.has("remainCallCount")) {
                                        remainCallCount = jsonObject.get("remainCallCount").getAsInt();
                                    }
                                    if (jsonObject.has("isMarketExpired")) {
                                        isMarketExpired = jsonObject.get("isMarketExpired").getAsBoolean();
                                    }
                                    if (jsonObject.has("passCardNumber")) {
                                        passCardNumber = jsonObject.get("passCardNumber").getAsInt();
                                    }
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            response.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                    } finally {
                        hideLoadDialog();
                    }
                }
            }).start();
        } else {
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .setPopUpTo(R.id.main_navigation, true).build());
        }
    }

    /**
     * Writes the new pass-card count back into the stored user, so the next onResume and other
     * screens show it. A missing user skips the write but still shows the number.
     */
    private void afterApplyPasscard() {

        User user = Hawk.get("YM_USER");
        if (user != null) {
            user.setPassCard(passCardNumber);
            Hawk.put("YM_USER", user);
        }
        Toast.makeText(getContext(), R.string.passcard_apply_success, Toast.LENGTH_LONG).show();
        showContent();
    }

    /**
     * Anonymous or missing users go to login with the back stack cleared. Others open the payment
     * screen on top of this one, so back returns here.
     */
    private void gotoRecharge() {
        User user = Hawk.get("YM_USER");
        if (user == null || user.isAnonymous()) {
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .setPopUpTo(R.id.main_navigation, true).build());
        } else {
            Navigation.findNavController(rootView).navigate(R.id.navigation_pay_request, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .build());
        }
        hideLoadDialog();
    }

    /**
     * Same login check as gotoRecharge, but signed-in users open the pass-card screen. Also
     * reached through message 2 after a failed application.
     */
    private void gotoPassCard() {
        User user = Hawk.get("YM_USER");
        if (user == null || user.isAnonymous()) {
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .setPopUpTo(R.id.main_navigation, true).build());
        } else {
            Navigation.findNavController(rootView).navigate(R.id.navigation_passcard, null, new NavOptions.Builder()
                    .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                    .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                    .build());
        }

        hideLoadDialog();
    }

    private void shareToWechat(View view) {
        MyApplication.getInstance().shareToWechat();
    }

    /**
     * Only records the reward. The panel is chosen when the ad closes.
     */
    @Override
    public void onReward() {
        rewarded = true;
    }

    @Override
    public void onAwardADClose() {
        handleAwardADClose();
    }

    /**
     * Example: rewarded with canCall true sends 3 (number). Not rewarded with canCall true sends 4
     * (replay). When canCall is false, 5 is sent whether or not a reward came. Going through the
     * handler puts the view work on the main thread.
     */
    private void handleAwardADClose() {
        if (rewarded) {
            if (canCall) {
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(5);
            }
        } else {
            if (canCall) {
                handler.sendEmptyMessage(4);
            } else {
                handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * A failed video counts as rewarded: with calling allowed the number is shown, so an ad error
     * never leaves the user on the replay panel.
     */
    @Override
    public void onAwardError(String msg) {
        Log.i(TAG, "-----------------onAwardError: " + msg);
        if (canCall) {
            handler.sendEmptyMessage(3);
        } else {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Replaces any earlier banner view. A null view is ignored, so the container keeps what it
     * had.
     */
    @Override
    public void onBannerReady(View bannerView) {
        if (bannerView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    /**
     * Clears the banner area when the ad is closed, doing nothing if the container was never
     * bound.
     */
    @Override
    public void onBannerADClose() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String msg) {

    }
}
