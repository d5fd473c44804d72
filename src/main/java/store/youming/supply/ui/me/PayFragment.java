/*
 * Sells a one-item membership package and runs its payment through WeChat or Alipay, then sends
 * the user to the account screen. Tapping pay leads to saveRecharge; on WeChat it first waits for
 * a login broadcast carrying an openid. After saveRecharge comes requestPay, and the chosen
 * external app is then launched. A background loop then polls checkPayStatus until the payment
 * settles or times out. Background threads post their results to the main-thread handler as
 * message codes 0–4, and the volatile isPaying flag ties the loop, the handler and the pay button
 * together.
 */
package store.youming.supply.ui.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.ProductPackage;
import store.youming.supply.beans.Recharge;
import store.youming.supply.beans.RechargeDetail;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class PayFragment extends LoadingFragment implements BannerADListener {

    /**
     * Sent to the server as payChannel in requestPay. executePay also uses it as the fallback when
     * the response names no channel.
     */
    private static final int PAY_CHANNEL_WX_LITE = 8;

    /**
     * Chosen by the Alipay radio button. Any channel other than the WeChat one is routed to
     * callAlipay in executePay.
     */
    private static final int PAY_CHANNEL_ALIPAY = 1;

    /**
     * Passed as the state of the WeChat auth request.
     */
    private static final String WX_AUTH_STATE = "youming_supply";

    String TAG = PayFragment.class.getSimpleName();

    View rootView;

    ViewGroup bannerContainer;

    IBannerAD bannerAD;

    TextView tvPackage;

    TextView tvQuantity;

    TextView tvAmount;

    TextView tvAfterPay;

    int productPackageType;

    int payChannel;

    Recharge recharge;

    /**
     * Volatile because the polling thread reads it in its loop condition while the main thread and
     * the worker threads write it.
     */
    volatile boolean isPaying = false;

    /**
     * Set by the polling thread on SUCCESS. onResume reads it so a success message dropped while
     * the fragment was not added is sent again.
     */
    boolean isPaySuccessed = false;

    /**
     * Set by afterPay. onResume reads it to repeat the end-of-payment routing when this fragment
     * resumes.
     */
    boolean afterPay = false;

    RadioGroup rgPayChannel;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Seconds left before polling gives up. checkPayStatus resets it to 90 each time it starts, so
     * this starting value of 60 is overwritten before it is read.
     */
    private int waitPayStatusRemainTime = 60;

    /**
     * Runs on the looper of the thread that calls onCreateView, which is the main thread. Codes: 0
     * executePay with responseData, 1 success, 2 failure with errorMessage, 3 login, 4 payment
     * ended or timed out.
     */
    Handler handler;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered in onAttach and removed in onDetach, so broadcasts reach handleBroadcast only
        // while the fragment is attached to a context.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(context, intent);
            }
        };

        // One receiver handles both actions.
        context.registerReceiver(broadcastReceiver, new IntentFilter("INTENT_ACTION_PAY_SATUS"));
        context.registerReceiver(broadcastReceiver, new IntentFilter("INTENT_ACTION_WX_AUTH"));
    }

    @Override
    public void onDetach() {
        // Paired with onAttach, so a pay screen the user has left no longer answers WeChat's
        // broadcasts (its pay() would need the context it no longer has).
        requireContext().unregisterReceiver(broadcastReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, listeners, package data and handler are built once per fragment instance. A
        // later onCreateView, for example on returning through the back stack, reuses them and
        // keeps any payment in progress.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pay, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            tvPackage = rootView.findViewById(R.id.tv_package);
            tvQuantity = rootView.findViewById(R.id.tv_quantity);
            rgPayChannel = rootView.findViewById(R.id.rg_pay_channel);
            rgPayChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    selectRadioBtn(group, checkedId);
                }
            });
            // The WeChat mini-program channel is the default until a radio button changes it.
            payChannel = PAY_CHANNEL_WX_LITE;

            tvAfterPay = rootView.findViewById(R.id.tv_after_pay);
            tvAmount = rootView.findViewById(R.id.tv_amount);

            rootView.findViewById(R.id.btn_pay).setOnClickListener(this::startPay);

            // The arguments must be set, or getInt throws. A missing productPackageType reads as
            // 0, which caculateProudctPackage treats as the one-year package.
            Bundle b = getArguments();
            productPackageType = b.getInt("productPackageType");

            this.caculateProudctPackage();

            // isAdded is checked first so that results arriving after the fragment has left its
            // activity don't touch views, the nav controller or getString.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Fragment未附加时不处理消息
                    if (!PayFragment.this.isAdded()) return;

                    if (msg.what == 0) {
                        String responseData = msg.getData().getString("responseData");
                        PayFragment.this.executePay(responseData);
                    } else if (msg.what == 1) {
                        PayFragment.this.afterPaySuccess();
                    } else if (msg.what == 2) {
                        String errorMessage = msg.getData().getString("errorMessage");
                        PayFragment.this.afterPayFailed(errorMessage);
                    } else if (msg.what == 3) {
                        PayFragment.this.gotoLogin();
                    } else if (msg.what == 4) {
                        PayFragment.this.afterPay();
                    }
                }
            };
        }
        // The cached rootView may still sit in the container it was inflated into last time. A
        // view can have only one parent, so it is detached before being returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "---------------------isPaying: " + isPaying + ", isPaySuccessed: " + isPaySuccessed + ", afterPay: " + afterPay);
        // Success takes precedence over afterPay. Both only resend the message, and the handler
        // then runs navigation and the toast again.
        if (isPaySuccessed) {
            handler.sendEmptyMessage(1);
        } else if (afterPay) {
            handler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        User user = Hawk.get("YM_USER");
        // The banner is only requested for users the application marks as unpaid. The existing
        // bannerAD is reused if onViewCreated runs again for the cached view.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null)
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            if (bannerAD != null)
                bannerAD.loadBanner();
        }

    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including when no banner was created because the user is not an
        // unpaid user.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    public void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // The WeChat auth reply arrives here. Its openid must be on the recharge before pay
        // serialises it, so pay is called only after it is stored.
        if ("INTENT_ACTION_WX_AUTH".equals(action)) {
            Log.v(TAG, "------------received openid-------");
            this.recharge.wxOpenId = intent.getStringExtra("openid");
            this.pay();
        } else if ("INTENT_ACTION_PAY_SATUS".equals(action)) {
            //等待6秒后按支付结束处理
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    PayFragment.this.handler.sendEmptyMessage(4);
                }
            };
            // 3000 * 2 ms is the six-second wait. Message 4 then ends the payment through
            // afterPay, even if polling has not settled.
            new Timer().schedule(timerTask, 3000 * 2);
        }
    }

    private void gotoLogin() {
        NavOptions navOptions = new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, true).build();
        // popUpTo main_navigation inclusive clears the back stack, so Back from the login screen
        // does not return to this pay screen. tvPackage must still be attached to find the
        // controller.
        Navigation.findNavController(this.tvPackage)
                .navigate(R.id.navigation_login, null, navOptions);
    }

    private void afterPaySuccess() {
        Log.d(TAG, "-------------------afterPaySuccess----------------------");
        // Clearing isPaying here also stops the polling loop at its next check.
        this.isPaying = false;
        this.gotoMy();
        this.hideLoadDialog();
        Toast.makeText(this.getContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
    }

    private void afterPayFailed(String errorMessage) {
        this.isPaying = false;
        String msg = this.getString(R.string.pay_failed);
        // An empty or null server message falls back to the generic pay_failed text. executePay
        // and callAlipay pass null on purpose to get that text.
        if (!StringUtil.isEmpty(errorMessage)) msg = errorMessage;

        this.hideLoadDialog();
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void afterPay() {
        Log.d(TAG, "-------------------afterPay----------------------");
        this.isPaying = false;
        // Recorded before navigating so that onResume can repeat this routing if the fragment
        // comes back.
        this.afterPay = true;
        this.gotoMy();
        this.hideLoadDialog();
        Toast.makeText(this.getContext(), R.string.pay_timeout, Toast.LENGTH_LONG).show();
    }

    private void startPay(View view) {
        // WeChat needs an openid first, so this only sends the auth request. pay is started later
        // from handleBroadcast when the openid broadcast arrives. Alipay goes straight to pay.
        if (payChannel == PAY_CHANNEL_WX_LITE) {
            this.requestWxAuth();
        } else {
            Log.v(TAG, "------------startPay-------");
            this.pay();
        }
    }

    private void pay() {
        // Stops a second saveRecharge while one is in flight. It is cleared by afterPaySuccess,
        // afterPayFailed, afterPay, the poll or a save that throws.
        if (isPaying) return;
        isPaying = true;

        showLoadDialog(requireContext().getString(R.string.paying), false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole recharge, including its details and any wxOpenId from the auth
                    // broadcast, is sent as JSON. The token comes from Hawk and is empty if none
                    // was stored.
                    String json = GsonUtil.gson().toJson(PayFragment.this.recharge);
                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.Companion.create(json, Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://market.example/api/saveRecharge")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    // execute blocks, which is why this runs on its own thread rather than the
                    // main thread.
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jsonObject = jsonParser.parse(responseData).getAsJsonObject();
                        // An explicit authenticated:false wins over every other field and sends
                        // the user to login through message 3.
                        if (jsonObject.has("authenticated") && !jsonObject.get("authenticated").getAsBoolean()) {
                            PayFragment.this.handler.sendEmptyMessage(3);
                        } else if (jsonObject.has("success")
                                && jsonObject.get("success").getAsBoolean()) {
                            // The rechargeId from the server is stored on the recharge before
                            // doPay, because both doPay and checkPayStatus send that id. isPaying
                            // stays true across this hand-off.
                            PayFragment.this.recharge.setId(jsonObject.get("rechargeId").getAsLong());
                            PayFragment.this.doPay();
                        } else {
                            // A refused save ends the payment, so pay can be tapped again.
                            PayFragment.this.handler.sendEmptyMessage(2);
                        }
                    } else {
                        // Non-2xx responses have their body closed here, because it is not read on
                        // this branch.
                        response.close();
                        PayFragment.this.handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // Unlike the other branches, this path clears the flag and dialog from the
                    // worker thread instead of through the handler.
                    PayFragment.this.isPaying = false;
                    PayFragment.this.hideLoadDialog();
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                }
            }
        }).start();
    }

    private void requestWxAuth() {
        // snsapi_userinfo asks WeChat for a user-info authorisation. The result comes back as the
        // INTENT_ACTION_WX_AUTH broadcast handled above.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = WX_AUTH_STATE;
        MyApplication.getInstance().sendToWX(req);
    }

    private void doPay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    // Sends the id saved by pay and the channel chosen by the radio group when the
                    // button was tapped.
                    json.put("rechargeId", PayFragment.this.recharge.getId());
                    json.put("payChannel", PayFragment.this.payChannel);
                    RequestBody body = RequestBody.Companion.create(json.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://market.example/api/requestPay")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jsonObject = jsonParser.parse(responseData).getAsJsonObject();

                        // On success, the full response body is passed to the main thread as a
                        // string so executePay can parse the payment block there.
                        if (jsonObject.has("success")) {

                            if (jsonObject.get("success").getAsBoolean()) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                Bundle bundle = new Bundle();
                                bundle.putString("responseData", responseData);
                                msg.setData(bundle);
                                PayFragment.this.handler.sendMessage(msg);

                            } else {
                                Message msg = Message.obtain();
                                msg.what = 2;
                                Bundle bundle = new Bundle();
                                // If the server gives no errorMessage, an empty string is sent,
                                // and afterPayFailed turns it into the default failure text.
                                String errorMessage = "";
                                if (jsonObject.has("errorMessage"))
                                    errorMessage = jsonObject.get("errorMessage").getAsString();
                                bundle.putString("errorMessage", errorMessage);
                                msg.setData(bundle);
                                PayFragment.this.handler.sendMessage(msg);
                            }
                        }
                    } else {
                        response.close();
                        PayFragment.this.handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    // Any exception, including a response that is not a JSON object or a missing
                    // field, ends up as message 2 with a fixed failure text.
                    Message msg = Message.obtain();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putString("errorMessage", "支付失败");
                    msg.setData(bundle);
                    PayFragment.this.handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void executePay(String responseData) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(responseData).getAsJsonObject();

        // The server's channel decides which app is launched, and it can differ from the local
        // payChannel. A missing channel falls back to WeChat.
        int channel = jsonObject.has("payChannel") ? jsonObject.get("payChannel").getAsInt() : PAY_CHANNEL_WX_LITE;

        JsonObject payment = null;
        if (jsonObject.has("payment"))
            payment = jsonObject.get("payment").getAsJsonObject();

        // Without payment.expend neither app can be launched, so the payment is ended at once with
        // the default failure text.
        if (payment == null || !payment.has("expend")) {
            afterPayFailed(null);
            return;
        }

        // Only value 8 selects WeChat. Every other value, not just 1, goes to Alipay.
        if (channel == PAY_CHANNEL_WX_LITE) {
            this.callWeixin(payment);
        } else {
            this.callAlipay(payment);
        }
    }

    private void callWeixin(JsonObject payment) {
        JsonObject expend = payment.get("expend").getAsJsonObject();
        // Unlike callAlipay, this branch returns without calling afterPayFailed, so isPaying and
        // the loading dialog stay as they are.
        if (expend == null || !expend.has("pay_info")) {
            //这里处理为空的情况
            return;
        }
        JsonObject payInfo = expend.get("pay_info").getAsJsonObject();

        String timeStamp = payInfo.get("timeStamp").getAsString();

        String nonceStr = payInfo.get("nonceStr").getAsString();

        String packageX = payInfo.get("package").getAsString();

        String signType = payInfo.get("signType").getAsString();

        String paySign = payInfo.get("paySign").getAsString();

        // pay_amt is read from the payment object itself, not from pay_info.
        String payAmt = payment.get("pay_amt").getAsString();

        String rechargeDetails = "";
        if (this.recharge != null) {
            rechargeDetails = this.recharge.renderDetails();
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        // The five pay_info fields, the amount and the rendered recharge details are appended as
        // they come to the mini-program page path, which carries them to the page.
        req.path = "/pages/my/payForApp?timeStamp=" + timeStamp +
                "&nonceStr=" + nonceStr +
                "&package=" + packageX +
                "&signType=" + signType +
                "&paySign=" + paySign +
                "&payAmt=" + payAmt +
                "&rechargeDetails=" + rechargeDetails;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

        MyApplication.getInstance().sendToWX(req);

        // Polling starts right after the launch request. The app switch does not report back here,
        // so the server status is the only result.
        this.checkPayStatus();

    }

    private void callAlipay(JsonObject payment) {
        JsonObject expend = payment.get("expend").getAsJsonObject();
        if (expend == null || !expend.has("pay_info")) {
            afterPayFailed(null);
            return;
        }
        // pay_info is read here as a plain string, while in the WeChat branch it is a JSON object.
        String url = expend.get("pay_info").getAsString();
        // The pay_info string is appended as the qrcode parameter of the Alipay scheme URI, and
        // ACTION_VIEW opens whichever app handles that scheme.
        url = "alipays://platformapi/startapp?saId=10000007&qrcode=" + url;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Log.v(TAG, url);
        intent.setData(Uri.parse(url));
        // startActivity throws if no app handles the alipays scheme. That exception is not caught
        // in this method.
        requireActivity().startActivity(intent);

        this.checkPayStatus();

    }

    private void checkPayStatus() {
        // 90 seconds of budget, spent 5 per cycle after each 5 s sleep. So the loop gives up after
        // 18 polls, about 90 s plus request time, and then sends message 4.
        this.waitPayStatusRemainTime = 60 + 30;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while isPaying is true. Any path that clears it, on any
                // thread, stops polling after the current cycle.
                while (PayFragment.this.isPaying) {
                    try {
                        OkHttpClient client = new OkHttpClient();

                        JSONObject json = new JSONObject();
                        json.put("rechargeId", PayFragment.this.recharge.getId());

                        RequestBody body = RequestBody.Companion.create(json.toString(), Constant.JSON);

                        Request request = new Request.Builder()
                                .url("https://market.example/api/checkPayStatus")
                                .addHeader("content-type", "application/json")
                                .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String payStatusJsonStr = response.body().string();
                            Log.i(TAG, payStatusJsonStr);

                            JsonParser jsonParser = new JsonParser();
                            JsonObject jsonObject = jsonParser.parse(payStatusJsonStr).getAsJsonObject();

                            if (jsonObject.has("authenticated")
                                    && !jsonObject.get("authenticated").getAsBoolean()) {
                                PayFragment.this.handler.sendEmptyMessage(3);
                            } else if (jsonObject.has("success")
                                    && jsonObject.get("success").getAsBoolean()
                                    && jsonObject.has("payStatus")) {

                                String payStatus = jsonObject.get("payStatus").getAsString();
                                // isPaySuccessed is set before message 1 so that onResume can
                                // resend it if the handler drops it while the fragment is
                                // detached.
                                if ("SUCCESS".equals(payStatus)) {
                                    PayFragment.this.isPaying = false;
                                    PayFragment.this.isPaySuccessed = true;
                                    PayFragment.this.handler.sendEmptyMessage(1);
                                } else if ("FAILED".equals(payStatus)) {
                                    // The loop keeps running here until afterPayFailed clears
                                    // isPaying when it handles message 2 on the main thread.
                                    PayFragment.this.isPaying = true;
                                    PayFragment.this.isPaySuccessed = false;

                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    Bundle bundle = new Bundle();
                                    String errorMessage = "";
                                    if (jsonObject.has("errorMessage"))
                                        errorMessage = jsonObject.get("errorMessage").getAsString();
                                    bundle.putString("errorMessage", errorMessage);
                                    msg.setData(bundle);
                                    PayFragment.this.handler.sendMessage(msg);
                                }
                            }
                        } else {
                            response.close();
                        }
                        // Statuses other than SUCCESS and FAILED, as well as non-2xx responses,
                        // simply wait for the next cycle.
                        Thread.sleep(5000);

                        // Counting only happens after a sleep. Slow requests therefore stretch the
                        // real timeout beyond 90 s.
                        PayFragment.this.waitPayStatusRemainTime -= 5;
                        if (PayFragment.this.waitPayStatusRemainTime <= 0) {
                            PayFragment.this.isPaying = false;
                            PayFragment.this.handler.sendEmptyMessage(4);
                        }
                    } catch (Exception e) {
                        // A network or parse error stops polling and is reported as the timeout
                        // path (message 4), not as a failure.
                        Log.e(TAG, e.getMessage(), e);
                        PayFragment.this.isPaying = false;
                        PayFragment.this.handler.sendEmptyMessage(4);
                    }
                }

            }

        }).start();
    }

    private void selectRadioBtn(RadioGroup group, int checkId) {
        // Unknown ids leave payChannel unchanged.
        switch (checkId) {
            case R.id.rg_pay_channel_wechat:
                payChannel = PAY_CHANNEL_WX_LITE;
                break;
            case R.id.rg_pay_channel_alipay:
                payChannel = PAY_CHANNEL_ALIPAY;
                break;
        }
    }

    private void caculateProudctPackage() {
        // The recharge is kept if it already exists, so a wxOpenId stored earlier survives. Its
        // details list is replaced below.
        if (recharge == null) {
            recharge = new Recharge();
        }

        ProductPackage pp = new ProductPackage();

        Date dueTime = null;

        // A user must be stored under YM_USER, or getMarketDueTime throws. The package term is
        // added to that user's current end date.
        User user = Hawk.get("YM_USER");
        dueTime = user.getMarketDueTime();
        Date now = new Date();
        // An expired or missing end date starts from now. For example, an end date six months
        // ahead with type 2 gives that date plus two years, while a date already past gives today
        // plus two years.
        if (dueTime == null || DateUtil.isBefore(dueTime, now))
            dueTime = now;

        // Type 1 is three years and type 2 is two years. Any other value, including the 0 of a
        // missing argument, is the one-year package.
        if (this.productPackageType == 1) {//3年
            pp.setId(23L);
            pp.name = "包3年(6980元/三年)";
            pp.price = new BigDecimal(6980);
            dueTime = this.addYear(dueTime, 3);
        } else if (this.productPackageType == 2) {//2年
            pp.setId(22L);
            pp.name = "包年(5998元/两年)";
            pp.price = new BigDecimal(5998);
            dueTime = this.addYear(dueTime, 2);
        } else {
            pp.setId(21L);
            pp.name = "包年(2999元/年)";
            pp.price = new BigDecimal(2999);
            dueTime = this.addYear(dueTime, 1);
        }

        // Always one detail with quantity 1 and sum equal to the package price, so the amount
        // shown is the single package price.
        recharge.details = new ArrayList<>(3);
        RechargeDetail rdp1 = new RechargeDetail();
        rdp1.productPackage = pp;
        rdp1.quantity = 1;
        rdp1.sum = pp.price;
        recharge.details.add(rdp1);

        tvPackage.setText(pp.name);
        tvQuantity.setText(String.valueOf(rdp1.quantity));

        // Shows the new end date computed above, formatted as year-month-day.
        tvAfterPay.setText(this.getString(R.string.pay_due_date, DateUtil.format(dueTime, "yyyy-MM-dd")));

        // The amount comes from the recharge's own caculateAmount over its details, the same
        // object that pay serialises.
        tvAmount.setText(BigDecimalUtil.toSymbolString(recharge.caculateAmount()));
    }

    private Date addYear(Date date, int year) {
        // Calendar.add with YEAR keeps the month and day, except that a leap day becomes the last
        // day of February in a year without one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, year);
        return calendar.getTime();
    }

    private void gotoMy() {
        // Reloads the user from the server first, so the account screen can show the updated end
        // date after payment.
        MyApplication.getInstance().loadYmUserInfo();

        // Pops the whole main graph inclusive, so Back from the account screen does not return to
        // this finished payment.
        NavOptions navOptions = new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, true).build();
        Navigation.findNavController(this.tvPackage)
                .navigate(R.id.navigation_me, null, navOptions);
    }

    @Override
    public void onBannerReady(View bannerView) {
        // A null view is ignored. Otherwise any earlier banner is cleared so only one view is in
        // the container.
        if (bannerView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    @Override
    public void onBannerADClose() {
        // The container may be null if the callback comes before onCreateView has run.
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
