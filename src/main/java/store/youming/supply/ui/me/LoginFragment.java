/*
 * Signs the user in with a mobile number and password. doLogin checks the input on the UI thread,
 * saves the mobile number in Hawk, then posts the credentials on a worker thread. On success the
 * returned token is stored under "ymUserToken", the application starts loading the user's details,
 * and a message to handler navigates home with the back stack cleared. Failures appear in tvError
 * or as toasts. A banner ad is requested only for users the application reports as unpaid.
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

public class LoginFragment extends LoadingFragment implements BannerADListener  {

    String TAG = LoginFragment.class.getSimpleName();

    IBannerAD bannerAD;
    View rootView;
    EditText etMobile;
    EditText etPassword;
    TextView tvError;
    Handler handler;
    ViewGroup bannerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_login, container, false);
            etMobile = rootView.findViewById(R.id.et_mobile);
            // Fills in the last mobile number that doLogin saved, whether or not that login
            // succeeded.
            if (Hawk.contains("USER_MOBILE")) {
                etMobile.setText((CharSequence) Hawk.get("USER_MOBILE"));
            }
            etPassword = rootView.findViewById(R.id.et_password);
            tvError = rootView.findViewById(R.id.tv_error);
            rootView.findViewById(R.id.btn_login).setOnClickListener(v -> doLogin());
            rootView.findViewById(R.id.btn_reg).setOnClickListener(v -> gotoRegister(v));
            rootView.findViewById(R.id.btn_forget).setOnClickListener(v -> gotoReset(v));
            bannerContainer = rootView.findViewById(R.id.banner_container);

            // Created in onCreateView, so it runs on the UI thread and navigation happens there;
            // only message 0 is acted on.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        gotoHome();
                    }
                }
            };

        }
        ViewGroup vg = (ViewGroup) rootView.getParent();
        if (vg != null) {
            vg.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

    @Override
    public void onDestroy() {
        MyApplication.getInstance().getAdAgent().destoryBanner(this.bannerAD);
        super.onDestroy();
    }


    private void doLogin() {
        String mobile = etMobile.getText().toString();
        String password = etPassword.getText().toString();
        // The mobile number is checked first. It is saved even when the password check then fails,
        // so the next visit pre-fills it.
        if (!StringUtil.isMobileNO(mobile)) {
            tvError.setText(R.string.me_user_login_mobile_error);
        } else {
            Hawk.put("USER_MOBILE", mobile);
            // The password must be non-empty and at least 6 characters: "12345" shows the password
            // error, while "123456" is sent.
            if (StringUtil.isEmpty(password) || password.length() < 6) {
                tvError.setText(R.string.me_user_login_password_error);
            } else {
                // The dialog is shown before the thread starts and is hidden in the thread's
                // finally block on every path.
                showLoadDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OkHttpClient client = new OkHttpClient();

                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("mobile", mobile);
                            jsonParam.put("password", password);
                            RequestBody requestBody = RequestBody.create(jsonParam.toString(), Constant.JSON);
                            Request request = new Request.Builder()
                                    .url("https://backend.example/api/doLogin")
                                    .addHeader("content-type", "application/json")
                                    .post(requestBody)
                                    .build();
                            // execute() blocks, so this call runs on the worker thread rather than
                            // the UI thread.
                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                String strResult = response.body().string();
                                JsonParser parser = new JsonParser();
                                JsonObject rootJson = parser.parse(strResult).getAsJsonObject();
                                try {
                                    // 判断是否登录成功
                                    if (rootJson.has("authenticated")) {
                                        boolean authenticated = rootJson.get("authenticated").getAsBoolean();
                                        if (authenticated) {
                                            // IncomeRecordAdapter sends this stored token as its
                                            // Authorization header.
                                            Hawk.put("ymUserToken", rootJson.get("token").getAsString());
                                            // load user info
                                            MyApplication.getInstance().loadYmUserInfo();
                                            // Navigation is handed to handler so that it runs on
                                            // the UI thread.
                                            handler.sendEmptyMessage(0);
                                        } else if (rootJson.has("errorMessage")) {
                                            // Views may only be touched on the UI thread
                                            String errorMessage = rootJson.get("errorMessage").getAsString();
                                            // If authenticated is false and there is no
                                            // errorMessage, nothing is shown apart from the dialog
                                            // closing.
                                            tvError.post(() -> tvError.setText(errorMessage));
                                        }
                                    } else {
                                        // A body without authenticated is treated as a failed
                                        // request.
                                        tvError.post(() -> tvError.setText(R.string.request_error));
                                    }
                                } catch (Exception e) {
                                    // Covers a malformed success body, such as a missing or
                                    // non-string token field, and reports it as request_error.
                                    Log.e(TAG, e.getMessage(), e);
                                    ToastUtil.showToast(MyApplication.getInstance(),
                                            MyApplication.getInstance().getText(R.string.request_error).toString());
                                }

                            } else {
                                // A non-success HTTP status only closes the body; neither tvError
                                // nor a toast reports it.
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
                }
                ).start();

            }
        }
    }


    private void gotoRegister(View v) {
        Navigation.findNavController(v).navigate(R.id.action_login_to_register);
    }

    private void gotoReset(View v) {
        Navigation.findNavController(v).navigate(R.id.action_login_to_reset);
    }

    /**
     * Popping up to main_navigation inclusively clears the whole back stack, so pressing back on
     * home does not return to login.
     */
    private void gotoHome() {
        NavOptions navOptions = new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in).setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in).setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, true).build();
        // rootView supplies the NavController here because no clicked view is available when the
        // handler calls this.
        Navigation.findNavController(rootView).navigate(R.id.navigation_home, null, navOptions);
    }

    @Override
    public void onBannerReady(View adView) {
        // Clearing first keeps at most one ad view in the container.
        if (adView != null){
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose() {
        // On close or error the container is emptied, so no stale ad remains.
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
