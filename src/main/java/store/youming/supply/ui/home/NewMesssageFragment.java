/*
 * Runs a screen where a signed-in user composes a business message and publishes it. The user
 * picks a channel and a type from lists cached in Hawk, types the text, and submits. A worker
 * thread posts the text as JSON and reports back to a main-thread Handler with codes 0 to 3. Each
 * code leads to navigation, an error display or another panel. Two flags, isHideContent and
 * isHideReplay, choose which of three panels is visible. Unpaid users first meet a rewarded-video
 * gate. The fields channelIndex, typeIndex, passCardNumber, messsageError and isApplyPasscard are
 * shared by the UI callbacks and the worker.
 */
package store.youming.supply.ui.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.AwardVedioADListener;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.BizOpportunity;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

/**
 * Receives rewarded-video callbacks (onReward, onAwardADClose, onAwardError) and banner callbacks
 * from the application's ad agent.
 */
public class NewMesssageFragment extends LoadingFragment implements AwardVedioADListener, BannerADListener {
    String TAG = NewMesssageFragment.class.getSimpleName();
    View rootView;
    View llContent;
    LinearLayout llReplay;
    LinearLayout llAvoid;
    TextView btnType;
    TextView btnChannel;
    EditText etContent;
    TextView tvError;
    TextView tvRemianPasscardNumber;
    Handler handler;
    String[] channelArray;
    String[] typeArray;
    /**
     * Set by the worker before it sends code 1, and shown by publishFailed. It is cleared at the
     * start of every submit.
     */
    String messsageError = "";
    /**
     * Remaining pass-card count. It is loaded from the cached user, and a server reply that
     * carries passCardNumber overwrites it.
     */
    long passCardNumber = 0L;
    /**
     * Only applyPassCard sets this, and nothing in this class resets it. It is sent as a query
     * parameter and changes how both success and failure are handled.
     */
    boolean isApplyPasscard;
    boolean isHideContent = true;
    boolean isHideReplay;
    /**
     * True once the video has been watched through or skipped, and read when the video closes.
     */
    private boolean rewarded;
    /**
     * Position in channelArray and in the cached "channels" list. The default 0 selects the first
     * entry.
     */
    private int channelIndex = 0;
    /**
     * Position in typeArray, also used as an index into BizOpportunity.OpportunityType.values().
     */
    private int typeIndex = 0;

    ViewGroup bannerContainer;
    IBannerAD bannerAD;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The view is inflated once per fragment instance. Later calls reuse it, so initButtons
        // and the video gate run only once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
            llContent = rootView.findViewById(R.id.ll_content);
            llReplay = rootView.findViewById(R.id.ll_replay);
            llAvoid = rootView.findViewById(R.id.ll_avoid);
            btnType = rootView.findViewById(R.id.btn_type);
            btnChannel = rootView.findViewById(R.id.btn_channel);
            etContent = rootView.findViewById(R.id.et_content);
            tvError = rootView.findViewById(R.id.tv_error);
            tvRemianPasscardNumber = rootView.findViewById(R.id.tv_remian_passcard_number);
            rootView.findViewById(R.id.btn_submit).setOnClickListener(view -> publish(view));
            rootView.findViewById(R.id.btn_buy_member).setOnClickListener(view -> gotoRecharge());
            rootView.findViewById(R.id.btn_recharge).setOnClickListener(view -> gotoRecharge());
            rootView.findViewById(R.id.btn_apply_passcard).setOnClickListener(view -> applyPassCard());
            rootView.findViewById(R.id.btn_get_passcard).setOnClickListener(view -> gotoPassCard());
            rootView.findViewById(R.id.btn_replay).setOnClickListener(view -> showVedioAd());

            bannerContainer = rootView.findViewById(R.id.banner_container);

            // Bound to the looper of the thread that runs onCreateView, the main thread. This lets
            // the worker's sendEmptyMessage calls do their UI work there. Codes: 0 success, 1
            // failure, 2 pass-card screen, 3 panel that offers pass cards.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    // A reply can arrive after the fragment is detached, and the navigation and
                    // view calls below need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    if (inputMessage.what == 0) {
                        publishSuccess();
                    } else if (inputMessage.what == 1) {
                        publishFailed();
                    } else if (inputMessage.what == 2) {
                        gotoPassCard();
                    } else if (inputMessage.what == 3) {
                        showRetrieveCall();
                    }
                }
            };
            initButtons();
        }
        // A reused root view may still belong to the previous container. It has to be detached
        // before it can be returned and added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the video and banner objects through the ad agent.
        MyApplication.getInstance().getAdAgent().destoryVedio();
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the cached user picks up a pass-card count that was stored while another
        // screen was shown.
        User user = Hawk.get("YM_USER");
        if (user != null) {
            passCardNumber = user.getPassCard();
        }
        if (tvRemianPasscardNumber != null) {
            tvRemianPasscardNumber.setText(getString(R.string.remian_passcard_number, passCardNumber));
        }
    }

    /**
     * Builds the label arrays from the cached lists only while they are still null, then chooses
     * between the video gate and the content panel. If a cache key is missing, its array stays
     * null and its picker does nothing.
     */
    private void initButtons() {
        if (channelArray == null && Hawk.contains("channels")) {
            List<BizChannel> channels = Hawk.get("channels");
            if (channels != null) {
                channelArray = new String[channels.size()];
                for (int i = 0; i < channels.size(); i++) {
                    channelArray[i] = channels.get(i).getName();
                }
                if (channelArray.length > 0) {
                    // Html.fromHtml renders the chosen name underlined. On first build
                    // channelIndex is 0, so the first channel is shown.
                    btnChannel.setText(Html.fromHtml("<u>" + channelArray[channelIndex] + "</u>"));
                }
            }
        }
        btnChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelDialog();
            }
        });
        if (typeArray == null && Hawk.contains("types")) {
            List<String> types = Hawk.get("types");
            if (types != null) {
                typeArray = new String[types.size()];
                for (int i = 0; i < types.size(); i++) {
                    typeArray[i] = types.get(i);
                }
                if (typeArray.length > 0) {
                    btnType.setText(Html.fromHtml("<u>" + typeArray[typeIndex] + "</u>"));
                }
            }
        }
        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeDialog();
            }
        });
        User user = Hawk.get("YM_USER");
        // Unpaid users go through showVedioAd, which may play a video or skip straight to the
        // content. Other users see the content at once.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // 未付费用户显示App激励视频弹窗
            isHideContent = true;
            showVedioAd();
        } else {
            showContent();
        }
        if (user != null) {
            passCardNumber = user.getPassCard();
        }
    }

    private void showChannelDialog() {
        // The channel picker needs at least one entry. The type picker below checks only for null,
        // so an empty type array opens a dialog with no items.
        if (channelArray != null && channelArray.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // 通过Builder构建一个弹出框
            // 设置弹出框的图标
            builder.setIcon(R.mipmap.ic_launcher);
            // 设置弹出框的标题
            builder.setTitle("选择一个频道");
            // 一次性设置弹出框列表项的值（参数二：设置列表项的点击事件）
            builder.setItems(channelArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is a position in channelArray, which was built in the same order as
                    // the cached list. submitPublish therefore picks the same BizChannel.
                    btnChannel.setText(Html.fromHtml("<u>" + channelArray[which] + "</u>"));
                    channelIndex = which;
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showTypeDialog() {
        if (typeArray != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // 通过Builder构建一个弹出框
            // 设置弹出框的图标
            builder.setIcon(R.mipmap.ic_launcher);
            // 设置弹出框的标题
            builder.setTitle("选择一个业务类别");
            // 一次性设置弹出框列表项的值（参数二：设置列表项的点击事件）
            builder.setItems(typeArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    btnType.setText(Html.fromHtml("<u>" + typeArray[which] + "</u>"));
                    typeIndex = which;
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Either asks the ad agent to play a rewarded video with this fragment as listener, or treats
     * the video as watched. In the second case it runs the close handling at once, which shows the
     * content.
     */
    private void showVedioAd() {
        if (needShowVedio()) {
            MyApplication.getInstance().getAdAgent().showVedio(requireActivity(), this, 1);
        } else {
            rewarded = true;
            handleAwardADClose();
        }
    }

    /**
     * Always true for the "ym" channel. On any other channel each call has an even chance: a draw
     * of 0.3 skips the video, 0.7 shows it.
     */
    private boolean needShowVedio() {
        if ("ym".equals(MyApplication.getInstance().getChannel())) {
            return true;
        }
        // 三方渠道50%展示广告
        if (Math.random() < 0.5) {
            return false;
        }
        return true;
    }

    /**
     * Content visible, other panels hidden.
     */
    private void showContent() {
        isHideContent = false;
        isHideReplay = true;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Shows the llAvoid panel with the pass-card count instead of the content.
     */
    private void showRetrieveCall() {
        isHideContent = true;
        isHideReplay = true;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Shows the replay panel so the user can start the video again.
     */
    private void showReplay() {
        isHideContent = true;
        isHideReplay = false;
        switchViewStatus();
        hideLoadDialog();
    }

    /**
     * Hidden content with hidden replay means the llAvoid panel is visible. Hidden content with
     * replay visible means only the replay panel is visible. Visible content hides both other
     * panels. Every call also loads a banner for unpaid users; the banner object is created once
     * and reloaded each time.
     */
    private void switchViewStatus() {
        if (isHideContent) {
            llContent.setVisibility(View.INVISIBLE);
            if (isHideReplay) {
                llAvoid.setVisibility(View.VISIBLE);
                llReplay.setVisibility(View.INVISIBLE);
                // The count text is refreshed only when this panel becomes visible.
                tvRemianPasscardNumber.setText(getString(R.string.remian_passcard_number, passCardNumber));
            } else {
                llAvoid.setVisibility(View.INVISIBLE);
                llReplay.setVisibility(View.VISIBLE);
            }
        } else {
            llContent.setVisibility(View.VISIBLE);
            llAvoid.setVisibility(View.INVISIBLE);
            llReplay.setVisibility(View.INVISIBLE);
        }
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    private void publish(View view) {
        User user = Hawk.get("YM_USER");
        // Anonymous users count as not signed in. Their login route pops up to and including
        // main_navigation.
        if (user != null && !user.isAnonymous()) {
            // 已登录，直接发布
            submitPublish();
        } else {
            // 没登录，跳转到登陆界面
            Navigation.findNavController(view).navigate(R.id.navigation_login, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .setPopUpTo(R.id.main_navigation, true)
                            .build());
        }
    }

    /**
     * Checks the login again because applyPassCard calls this method directly, without going
     * through publish.
     */
    private void submitPublish() {
        User user = Hawk.get("YM_USER");
        if (user != null && !user.isAnonymous()) {
            messsageError = "";
            String content = StringUtil.getSafeStr(etContent.getText());
            // Length is measured after trim. For example, "  short  " counts 5 characters and
            // shows the error instead of submitting.
            if (content.trim().length() < 10) {
                tvError.setText(R.string.new_message_content_least);
            } else {
                // 提交发布内容
                showLoadDialog();
                // OkHttp's execute blocks, so the request runs off the main thread. Results reach
                // the UI only through handler messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The channel and type are read from the cache at submit time, using
                            // the indexes chosen in the dialogs.
                            List<BizChannel> channels = Hawk.get("channels");
                            List<String> types = Hawk.get("types");
                            BizOpportunity bizOpportunity = new BizOpportunity();
                            bizOpportunity.setChannel(channels.get(channelIndex));
                            // The position in the type list is used as the enum ordinal, so
                            // position 0 selects the first OpportunityType constant.
                            bizOpportunity.setOpportunityType(BizOpportunity.OpportunityType.values()[typeIndex]);
                            bizOpportunity.setContent(content);
                            String json = GsonUtil.gson().toJson(bizOpportunity);
                            OkHttpClient okHttpClient = new OkHttpClient();
                            RequestBody bodyRequest = RequestBody.create(json, Constant.JSON);
                            Request request = new Request.Builder()
                                    .url("https://market.trade-board.example/api/opportunity/save?isApplyPasscard=" + isApplyPasscard)
                                    .addHeader("content-type", "application/json")
                                    .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                                    .post(bodyRequest)
                                    .build();
                            Call call = okHttpClient.newCall(request);
                            Response response = call.execute();
                            if (response.isSuccessful()) {
                                String result = response.body().string();
                                JsonObject jsonResult = new JsonParser().parse(result).getAsJsonObject();
                                // "authenticated" true falls through to the success check. False
                                // stops here: when "isExpired" is also true, the pass card panel
                                // is shown, otherwise the server's message.
                                if (jsonResult.has("authenticated")) {
                                    if (jsonResult.get("authenticated").getAsBoolean()) {

                                    } else {
                                        // 未认证
                                        if (jsonResult.get("isExpired").getAsBoolean()) {
                                            handler.sendEmptyMessage(3);
                                        } else if (jsonResult.has("errorMessage")) {
                                            messsageError = jsonResult.get("errorMessage").getAsString();
                                            handler.sendEmptyMessage(1);
                                        }
                                        return;
                                    }
                                }
                                if (jsonResult.has("success")) {
                                    if (jsonResult.get("success").getAsBoolean()) {
                                        // 发布成功
                                        if (jsonResult.has("passCardNumber")) {
                                            // Saved back to the cached user so that onResume and
                                            // initButtons later show the new count.
                                            passCardNumber = jsonResult.get("passCardNumber").getAsInt();
                                            User u = Hawk.get("YM_USER");
                                            if (u != null) {
                                                u.setPassCard(passCardNumber);
                                                Hawk.put("YM_USER", u);
                                            }
                                        }
                                        handler.sendEmptyMessage(0);
                                    } else {
                                        // 发布失败
                                        if (jsonResult.has("channelError")) {
                                            messsageError = jsonResult.get("channelError").getAsString();
                                        }
                                        if (jsonResult.has("typeError")) {
                                            messsageError = jsonResult.get("typeError").getAsString();
                                        }
                                        if (jsonResult.has("contentError")) {
                                            messsageError = jsonResult.get("contentError").getAsString();
                                        }
                                        // Not written to the cache. publishFailed reads it to
                                        // decide which panel to show.
                                        if (jsonResult.has("passCardNumber")) {
                                            passCardNumber = jsonResult.get("passCardNumber").getAsInt();
                                        }
                                        handler.sendEmptyMessage(1);
                                    }
                                }

                            } else {
                                // A non-success status sends no message, and the dialog is closed
                                // by the finally block.
                                response.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            hideLoadDialog();
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                        } finally {
                            // A reply that sends no message (an error status, or no success
                            // field) must not leave the dialog open.
                            hideLoadDialog();
                        }
                    }
                }).start();
            }
        } else {
            // 没登录，跳转到登陆界面
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .setPopUpTo(R.id.main_navigation, true)
                            .build());
        }
    }

    /**
     * Users marked as free market go to the publish-done screen. Others return to home, with
     * main_navigation kept on the back stack, and their user info is reloaded. Type index 0 also
     * shows a toast.
     */
    private void publishSuccess() {
        hideLoadDialog();
        NavController controller = Navigation.findNavController(rootView);
        User user = Hawk.get("YM_USER");
        if (user != null && user.isFreeMarket()) {
            controller.navigate(R.id.action_new_message_to_publish_done);
        } else {
            controller.navigate(R.id.navigation_home, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .setPopUpTo(R.id.main_navigation, false)
                            .build());
            if (typeIndex == 0) {
                Toast.makeText(getContext(), R.string.new_message_add_point, Toast.LENGTH_LONG).show();
            }
            MyApplication.getInstance().loadYmUserInfo();
        }
        // A pass-card submission reloads user info again. A user who is not free market therefore
        // gets two reloads.
        if (isApplyPasscard) {
            MyApplication.getInstance().loadYmUserInfo();
        }
    }

    /**
     * After a pass-card submission that leaves the count at 0 or below, the pass-card panel is
     * shown instead of the form. For example, passCardNumber 0 leads to showRetrieveCall.
     */
    private void publishFailed() {
        tvError.setText(messsageError);
        if (isApplyPasscard && passCardNumber <= 0) {
            showRetrieveCall();
        } else {
            showContent();
        }
        hideLoadDialog();
    }

    /**
     * With cards left, the submit goes ahead as a pass-card application. Otherwise the user is
     * sent to the pass-card screen.
     */
    private void applyPassCard() {
        if (passCardNumber > 0) {
            // 确认申请会员卡
            isApplyPasscard = true;
            // These flags are only stored here. The panels change when a later show call runs
            // switchViewStatus.
            isHideContent = false;
            isHideReplay = true;
            submitPublish();
        } else {
            gotoPassCard();
        }
    }

    /**
     * Signed-in users open the payment screen and keep the back stack. Others go to login, which
     * clears the stack up to main_navigation.
     */
    private void gotoRecharge() {
        User user = Hawk.get("YM_USER");
        if (user != null && !user.isAnonymous()) {
            // 已登录，跳转到充值界面
            Navigation.findNavController(rootView).navigate(R.id.navigation_pay_request, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .build());
        } else {
            // 没登录，跳转到登陆界面
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .setPopUpTo(R.id.main_navigation, true)
                            .build());
        }
        hideLoadDialog();
    }

    /**
     * Same routing as gotoRecharge, but the signed-in target is the pass-card screen.
     */
    private void gotoPassCard() {
        User user = Hawk.get("YM_USER");
        if (user != null && !user.isAnonymous()) {
            // 已登录，跳转到通行卡界面
            Navigation.findNavController(rootView).navigate(R.id.navigation_passcard, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .build());

        } else {
            // 没登录，跳转到登陆界面
            Navigation.findNavController(rootView).navigate(R.id.navigation_login, null,
                    new NavOptions.Builder()
                            .setEnterAnim(R.anim.slide_right_in)
                            .setExitAnim(R.anim.slide_left_out)
                            .setPopEnterAnim(R.anim.slide_left_in)
                            .setPopExitAnim(R.anim.slide_right_out)
                            .setPopUpTo(R.id.main_navigation, true)
                            .build());
        }
        hideLoadDialog();
    }

    /**
     * Hands sharing off to the application object.
     */
    private void shareToWechat(View view) {
        MyApplication.getInstance().shareToWechat();
    }

    @Override
    public void onReward() {
        // Only records the reward. The panel is chosen when the video closes.
        rewarded = true;
    }

    @Override
    public void onAwardADClose() {
        handleAwardADClose();
    }

    /**
     * A close without a reward shows the replay panel instead of the content.
     */
    private void handleAwardADClose() {
        if (rewarded) {
            // 完成观看，正常显示
            showContent();
        } else {
            // 未完成观看，显示重播界面
            showReplay();
        }
    }

    @Override
    public void onAwardError(String msg) {
        Log.i(TAG, "-----------------onAwardError: " + msg);
        // 激励视频加载失败，正常展示
        showContent();
    }

    @Override
    public void onBannerReady(View view) {
        // A new banner replaces any earlier one. A null view is ignored.
        if (view != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(view);
        }
    }

    @Override
    public void onBannerADClose() {
        // Closing or failing both leave the container empty.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String msg) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
