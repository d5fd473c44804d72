/*
 * Drives sign-up by mobile number and a one-time code: the user asks for a code, waits out a
 * countdown, then submits the number and code to be signed in. Network calls run on plain
 * background threads and report back through a Handler on the main thread with what 0 (code sent,
 * start the countdown), 1 (countdown tick) or 2 (signed in, go home). The root view is inflated
 * once and reused, so the views, the handler and the banner ad survive view recreation. A banner
 * ad is requested only for users with no stored account, or an anonymous or free-market one.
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

public class RegisterFragment extends LoadingFragment implements BannerADListener {

    String TAG = RegisterFragment.class.getSimpleName();
    View rootView;
    EditText etMobile, etCode;
    TextView tvError, txtCodeRemain;
    TextView btnRetrieveCode;
    /**
     * Built on the main thread in onCreateView, so everything it handles may touch views; set only
     * in that first inflation.
     */
    Handler handler;

    IBannerAD bannerAD;
    ViewGroup bannerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment keeps its first inflated view and listeners, so returning to this screen
        // keeps typed text and a running countdown instead of building a fresh layout.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_register, container, false);
            etMobile = rootView.findViewById(R.id.et_mobile);
            etCode = rootView.findViewById(R.id.et_code);
            tvError = rootView.findViewById(R.id.tv_error);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            rootView.findViewById(R.id.btn_reg).setOnClickListener(v -> doRegister(v));
            btnRetrieveCode = rootView.findViewById(R.id.btn_retrieve_code);
            btnRetrieveCode.setOnClickListener(v -> retrieveCode());
            txtCodeRemain = rootView.findViewById(R.id.txt_code_remain);
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each case also needs isAdded(), so a late network reply or countdown tick
                    // after the fragment is detached changes no views and does not navigate.
                    if ( msg.what == 0 && isAdded() ) {
                        afterRetrieveCode();
                    }else if ( msg.what == 1 && isAdded() ) {
                        handRemainCode(msg);
                    }else if ( msg.what == 2 && isAdded() ) {
                        gotoHome();
                    }

                }
            };
        }
        // A view can have only one parent, and the cached view may still be attached to the
        // previous container, so it is detached before being handed back.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        User user = Hawk.get("YM_USER");
        // Ads are loaded only when no user is stored under the key or the stored one is anonymous
        // or free-market; bannerAD is kept on the fragment and reused on later view creations.
        if ( user == null || user.isAnonymous() || user.isFreeMarket() ) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs once per fragment instance, not per view, matching the banner being kept across
        // view recreations.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    /**
     * Clears the old code, swaps the retrieve button for the remaining-time label, then ticks once
     * a second from a background thread.
     */
    private void startCountDown() {
        etCode.setText("");
        btnRetrieveCode.setVisibility(View.INVISIBLE);
        txtCodeRemain.setVisibility(View.VISIBLE);
        new Thread(() -> {
            //180s for countdown
            for (int i = 180; i >= 0; i--) {
                try {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.getData().putInt("remainTime", i);
                    handler.sendMessage(message);
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Log.e(getTag(), "ExecuteTask error: ", e);
                }
            }
        }).start();
    }

    /**
     * Checks input on the main thread, then posts mobile and code as JSON from a background
     * thread; any error text is written to tvError.
     */
    private void doRegister(View v) {
        String mobile = StringUtil.getSafeStr(etMobile.getText().toString());
        String code = StringUtil.getSafeStr(etCode.getText().toString());
        if ( !StringUtil.isMobileNO(mobile) ) {
            tvError.setText(R.string.me_user_login_mobile_error);
            return;
        }
        // Saved before the code is checked, so the number is kept even when the code is rejected;
        // ResetPasswordFragment pre-fills its field from this key.
        Hawk.put("USER_MOBILE", mobile);
        // The code must be exactly four characters; for example "123" or "12345" both stop here
        // without a request.
        if ( StringUtil.isEmpty(code) || code.length() != 4 ) {
            tvError.setText(R.string.me_user_code_error);
            return;
        }

        // Hidden again in the finally block, so each path of the thread, including exceptions,
        // closes the dialog.
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mobile", mobile);
                    jsonObject.put("code", code);
                    RequestBody body = RequestBody.create(jsonObject.toString(), Constant.JSON);

                    Request request = new Request.Builder().url("https://market.vendor-shop.example/api/authCode")
                            .addHeader("content-type", "application/json").post(body).build();
                    Response resp = client.newCall(request).execute();
                    // A non-2xx reply only closes the response and shows no message beyond the
                    // dialog closing.
                    if ( resp.isSuccessful() ) {
                        String json = resp.body().string();
                        JsonObject jsonResp = new JsonParser().parse(json).getAsJsonObject();
                        // Three outcomes: authenticated true signs in, false shows the server's
                        // errorMessage if it sent one, and a reply without the field shows the
                        // generic request error.
                        if ( jsonResp.has("authenticated") ) {
                            if ( jsonResp.get("authenticated").getAsBoolean() ) {
                                // The token must be stored before loadYmUserInfo is called and
                                // before message 2 moves the user to the home screen.
                                Hawk.put("ymUserToken", jsonResp.get("token").getAsString());
                                MyApplication.getInstance().loadYmUserInfo();
                                handler.sendEmptyMessage(2);
                            } else {
                                if ( jsonResp.has("errorMessage") ) {
                                    tvError.post(() -> tvError.setText(jsonResp.get("errorMessage").getAsString()));
                                }
                            }
                        } else {
                            // tvError.post runs the update on the main thread, since this code is
                            // on the worker thread.
                            tvError.post(() -> tvError.setText(R.string.request_error));
                        }
                    } else {
                        resp.close();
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

    /**
     * Asks the server to send a code to the number; only a reply with success true starts the
     * countdown, through message 0.
     */
    private void retrieveCode() {
        String mobile = StringUtil.getSafeStr(etMobile.getText().toString());
        if ( !StringUtil.isMobileNO(mobile) ) {
            tvError.setText(R.string.me_user_login_mobile_error);
            return;
        }

        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mobile", mobile);
                    RequestBody body = RequestBody.create(jsonObject.toString(), Constant.JSON);

                    Request request = new Request.Builder().url("https://market.vendor-shop.example/api/code")
                            .addHeader("content-type", "application/json").post(body).build();
                    Response resp = client.newCall(request).execute();
                    if ( resp.isSuccessful() ) {
                        String json = resp.body().string();
                        JsonObject jsonResp = new JsonParser().parse(json).getAsJsonObject();
                        // The inner catch handles a reply whose fields have the wrong types, for
                        // example a success value that is not a boolean, with the same log and
                        // toast as the outer catch.
                        try {
                            if ( jsonResp.has("success") ) {
                                if ( jsonResp.get("success").getAsBoolean() ) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    if ( jsonResp.has("errorMessage") ) {
                                        tvError.post(() -> tvError.setText(jsonResp.get("errorMessage").getAsString()));
                                    }
                                }
                            } else {
                                tvError.post(() -> tvError.setText(R.string.request_error));
                            }
                        }catch(Exception e){
                            Log.e(TAG, e.getMessage(), e);
                            ToastUtil.showToast(MyApplication.getInstance(),
                                MyApplication.getInstance().getText(R.string.request_error).toString());
                        }
                    } else {
                        resp.close();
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

    /**
     * Shows the seconds left; when the value reaches 0 the label hides and the retrieve button
     * comes back so a new code can be asked for.
     */
    private void handRemainCode(Message msg) {
        Bundle bundle = msg.getData();
        int remainTime = bundle.getInt("remainTime");
        txtCodeRemain.setText(getString(R.string.me_user_code_remain, remainTime));
        if ( remainTime == 0 ) {
            btnRetrieveCode.setVisibility(View.VISIBLE);
            txtCodeRemain.setVisibility(View.INVISIBLE);
        }
    }

    private void gotoHome() {
        // Popping up to and including main_navigation clears the back stack, so Back from home
        // does not return to this screen.
        Navigation.findNavController(rootView).navigate(R.id.navigation_home, null, (new NavOptions.Builder())
            .setEnterAnim(R.anim.slide_right_in)
            .setExitAnim(R.anim.slide_left_out)
            .setPopEnterAnim(R.anim.slide_left_in)
            .setPopExitAnim(R.anim.slide_right_out)
            .setPopUpTo(R.id.main_navigation, true).build());
    }

    @Override
    public void onBannerReady(View adView) {
        // A null view is ignored; otherwise any earlier ad is removed first so the container holds
        // only one.
        if (adView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose() {
        // Closing or failing both just empty the container; the null check covers callbacks
        // arriving before the view was created.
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
