/*
 * Lets a signed-in user delete their account after entering a one-time code sent to the mobile
 * number cached in Hawk under USER_MOBILE. retrieveCode and doLogoff each run a blocking OkHttp
 * POST on a new thread. They report back either by posting text to tvError or by sending a message
 * to the handler built in onCreateView. Message 0 starts a 180-second countdown that hides the
 * resend button, 1 carries each countdown tick, and 2 clears the stored token, user and mobile and
 * returns to home with the main graph popped. Users that isUnpayUser accepts also get a banner ad,
 * which is removed from its container on close or error.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class LogoffFragment extends LoadingFragment implements BannerADListener {

    String TAG = LogoffFragment.class.getSimpleName();

    ViewGroup bannerContainer;
    IBannerAD bannerAD;

    View rootView;

    TextView tvMobile;
    EditText etCode;
    TextView tvError;
    TextView btnRetrieveCode;
    TextView txtCodeRemain;

    Handler handler;
    String mobile;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The inflated view, its listeners and the handler are kept in rootView across view
        // recreations, so all of this setup runs only on the first call and later calls reuse it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_logoff, container, false);

            tvMobile = rootView.findViewById(R.id.tv_mobile);
            // Without a cached number, mobile stays null; both request methods check it with
            // StringUtil.isMobileNO before any network call.
            if (Hawk.contains("USER_MOBILE")) {
                mobile = Hawk.get("USER_MOBILE");
                tvMobile.setText(mobile);
            }

            etCode = rootView.findViewById(R.id.et_code);
            tvError = rootView.findViewById(R.id.tv_error);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            rootView.findViewById(R.id.btn_logoff).setOnClickListener(v -> this.doLogoff(v));
            btnRetrieveCode = rootView.findViewById(R.id.btn_retrieve_code);
            btnRetrieveCode.setOnClickListener(v -> this.retrieveCode());
            txtCodeRemain = rootView.findViewById(R.id.txt_code_remain);

            // Worker threads send message codes here so the UI work runs on the looper of the
            // thread creating the view. The isAdded() checks drop messages that arrive after the
            // fragment is detached, such as late countdown ticks.
            handler = new Handler(Looper.myLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    if (msg.what == 0 && isAdded()) {
                        afterRetrieveCode();
                    } else if (msg.what == 1 && isAdded()) {
                        handRemainCode(msg);
                    } else if (msg.what == 2 && isAdded()) {
                        afterLogoff();
                    }
                }
            };
        }
        // A reused rootView may still be attached to the previous container; detaching it avoids
        // the IllegalStateException Android throws when adding a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner instance is created once and kept with the cached view; each view creation
        // for such a user reloads it.
        User user = (User) Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // 获取Banner广告实例
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(this.requireActivity(), this);
            }
            // 加载Banner广告
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tied to fragment destruction rather than view destruction, matching the lifetime of
        // bannerAD, which survives view recreation with rootView.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }


    /**
     * Clears the code field and replaces the resend button with the remaining-time label, then
     * feeds ticks to the handler from a separate thread.
     */
    private void startCountDown() {
        etCode.setText("");
        btnRetrieveCode.setVisibility(View.INVISIBLE);
        txtCodeRemain.setVisibility(View.VISIBLE);

        new Thread(() -> {
            // Counts from 180 down to 0 inclusive, giving 181 ticks about one second apart. The
            // first message carries 180 because the post-decrement stores the value before
            // lowering it. The last carries 0, which handRemainCode uses to restore the resend
            // button.
            int remainTime = 180;
            while (remainTime >= 0) {
                try {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    Bundle bundle = message.getData();
                    bundle.putInt("remainTime", remainTime--);
                    handler.sendMessage(message);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.e(getTag(), "ExecuteTask error: ", e);
                }
            }
        }).start();
    }


    private void doLogoff(View view) {

        // The code is validated locally before any request: it must be exactly four characters, so
        // "12345" or "" shows the code error and sends nothing.
        String code = StringUtil.getSafeStr(etCode.getText().toString());

        if (!StringUtil.isMobileNO(mobile)) {
            tvError.setText(R.string.me_user_login_mobile_error);
            return;
        }
        if (StringUtil.isEmpty(code) || code.length() != 4) {
            tvError.setText(R.string.me_user_code_error);
            return;
        }

        // Shown here and hidden in the finally block, so every path of the request thread,
        // including exceptions, dismisses it.
        showLoadDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    JSONObject json = new JSONObject();
                    json.put("code", code);
                    RequestBody requestBody = RequestBody.create(json.toString(), Constant.JSON);
                    Request request = new Request.Builder().url("https://backend.example/api/user/logoff")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(requestBody).build();
                    Response response = client.newCall(request).execute();

                    // Only a 2xx body is parsed; on any other status the response is closed and
                    // the only visible change is the dialog closing.
                    if (response.isSuccessful()) {

                        String respStr = response.body().string();
                        JsonObject respObj = new JsonParser().parse(respStr).getAsJsonObject();

                        // A success of true sends message 2, false shows the server's errorMessage
                        // if present, and a body lacking success shows the generic request error.
                        // A body that is not a JSON object throws and ends in the catch below.
                        if (respObj.has("success")) {
                            if (respObj.get("success").getAsBoolean()) {
                                handler.sendEmptyMessage(2);
                            } else {
                                if (respObj.has("errorMessage")) {
                                    // This code runs on the worker thread, so the text change is
                                    // posted to the view to run on the UI thread.
                                    tvError.post(() -> tvError.setText(respObj.get("errorMessage").getAsString()));
                                }
                            }
                        } else {
                            tvError.post(() -> tvError.setText(R.string.request_error));
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    // Network failures and parse errors end here: they are logged and reported
                    // with a toast of the generic request error.
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(),
                            MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }


    /**
     * Asks the server to send a code to the cached mobile. Unlike doLogoff it sends no
     * Authorization header. On success, message 0 starts the countdown through afterRetrieveCode.
     */
    private void retrieveCode() {
        if (!StringUtil.isMobileNO(mobile)) {
            tvError.setText(R.string.me_user_login_mobile_error);
            return;
        }

        showLoadDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    JSONObject json = new JSONObject();
                    json.put("mobile", mobile);
                    RequestBody requestBody = RequestBody.create(json.toString(), Constant.JSON);
                    Request request = new Request.Builder().url("https://backend.example/api/code")
                            .addHeader("content-type", "application/json")
                            .post(requestBody).build();
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {

                        String respStr = response.body().string();
                        JsonObject respObj = new JsonParser().parse(respStr).getAsJsonObject();
                        // Errors while reading the fields, such as a success value that is not a
                        // boolean, are caught here and reported the same way as the outer catch.
                        try {
                            if (respObj.has("success")) {
                                if (respObj.get("success").getAsBoolean()) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    if (respObj.has("errorMessage")) {
                                        tvError.post(() -> tvError.setText(respObj.get("errorMessage").getAsString()));
                                    }
                                }
                            } else {
                                tvError.post(() -> tvError.setText(R.string.request_error));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            ToastUtil.showToast(MyApplication.getInstance(),
                                    MyApplication.getInstance().getText(R.string.request_error).toString());
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(),
                            MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }


    private void afterRetrieveCode() {
        startCountDown();
    }

    private void handRemainCode(Message message) {
        // Updates the label on every tick; at 0 it swaps the label back for the resend button,
        // undoing startCountDown.
        int remainTime = message.getData().getInt("remainTime");
        txtCodeRemain.setText(getString(R.string.me_user_code_remain, remainTime));
        if (remainTime == 0) {
            btnRetrieveCode.setVisibility(View.VISIBLE);
            txtCodeRemain.setVisibility(View.INVISIBLE);
        }
    }

    private void afterLogoff() {
        // The token, cached user and mobile are removed before the user info is reloaded, so the
        // reload runs without them.
        Hawk.delete("ymUserToken");
        Hawk.delete("YM_USER");
        Hawk.delete("USER_MOBILE");

        MyApplication.getInstance().loadYmUserInfo();
        // Popping up to main_navigation inclusive clears the whole back stack, this screen
        // included, so Back cannot return to the deleted account's pages.
        Navigation.findNavController(rootView).navigate(
                R.id.navigation_home,
                null,
                new NavOptions.Builder()
                        .setEnterAnim(R.anim.slide_right_in)
                        .setExitAnim(R.anim.slide_left_out)
                        .setPopEnterAnim(R.anim.slide_left_in)
                        .setPopExitAnim(R.anim.slide_right_out)
                        .setPopUpTo(R.id.main_navigation, true)
                        .build());
    }


    @Override
    public void onBannerReady(View bannerView) {
        // A null view leaves the container unchanged; otherwise the new banner replaces anything
        // shown before.
        if (bannerView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    @Override
    public void onBannerADClose() {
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
