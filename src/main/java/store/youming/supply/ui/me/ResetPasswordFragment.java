/*
 * Resets a password by mobile number, one-time code and a new password, then signs the user in
 * with the returned token. Sending the code and counting down work as in registration: worker
 * threads post what 0, 1 or 2 to a main-thread Handler, which starts the countdown, updates the
 * remaining seconds or navigates home. The mobile field is pre-filled from the number kept in Hawk
 * storage, which a successful reset overwrites. The root view, its listeners and the handler are
 * created once and reused when the view is recreated, and the banner ad is requested only when
 * MyApplication's isUnpayUser check passes.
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
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class ResetPasswordFragment extends LoadingFragment implements BannerADListener {

    String TAG = ResetPasswordFragment.class.getSimpleName();
    View rootView;
    EditText etMobile, etCode, etNewPassword;
    TextView tvError, txtCodeRemain;
    TextView btnRetrieveCode;

    /**
     * Created on the main thread in onCreateView; what 0 starts the countdown, 1 carries a
     * remainTime tick and 2 means the reset succeeded.
     */
    Handler handler;

    IBannerAD bannerAD;
    ViewGroup bannerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per fragment, so typed fields and a running countdown survive leaving and
        // returning to the screen.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_reset_password, container, false);
            etMobile = rootView.findViewById(R.id.et_mobile);
            if(Hawk.contains("USER_MOBILE")){
                // The cast selects the CharSequence overload of setText for the value read back
                // from Hawk.
                etMobile.setText((CharSequence) Hawk.get("USER_MOBILE"));
            }
            etCode = rootView.findViewById(R.id.et_code);
            etNewPassword = rootView.findViewById(R.id.et_new_password);
            tvError = rootView.findViewById(R.id.tv_error);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            rootView.findViewById(R.id.btn_reset).setOnClickListener(v -> doReset(v));
            btnRetrieveCode = rootView.findViewById(R.id.btn_retrieve_code);
            btnRetrieveCode.setOnClickListener(v -> retrieveCode());
            txtCodeRemain = rootView.findViewById(R.id.txt_code_remain);
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each branch also requires isAdded(), so messages that arrive after
                    // detachment are dropped rather than touching views or navigation.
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
        // The cached view may still belong to its old container, and a view with a parent cannot
        // be added again, so it is removed first.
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
        // The banner object is created once and kept on the fragment; getBannerAD may return null,
        // which skips loading.
        if ( MyApplication.getInstance().isUnpayUser(user) ) {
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
        // Called when the fragment itself is destroyed, not on each view teardown, since bannerAD
        // outlives the view.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    /**
     * Empties the code field, hides the retrieve button and shows the remaining-time label before
     * a background thread sends ticks one second apart.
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
     * Validates mobile, code and new password on the main thread in that order, stopping at the
     * first failure with its own message in tvError.
     */
    private void doReset(View v) {
        String mobile = StringUtil.getSafeStr(etMobile.getText().toString());
        String code = StringUtil.getSafeStr(etCode.getText().toString());
        if ( !StringUtil.isMobileNO(mobile) ) {
            tvError.setText(R.string.me_user_login_mobile_error);
            return;
        }
        // Exactly four characters are accepted; an empty field or "12345" is rejected before the
        // password is checked.
        if ( StringUtil.isEmpty(code) || code.length() != 4 ) {
            tvError.setText(R.string.me_user_code_error);
            return;
        }

        String pwd = StringUtil.getSafeStr(etNewPassword.getText().toString());
        // At least six characters; for example "abc12" fails and "abc123" passes.
        if ( StringUtil.isEmpty(pwd) || pwd.length() < 6 ) {
            tvError.setText(R.string.me_user_login_password_error);
            return;
        }

        // The finally block in the worker hides this dialog on every path, including exceptions.
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mobile", mobile);
                    jsonObject.put("code", code);
                    // Unlike registration, the body also carries the new password alongside mobile
                    // and code.
                    jsonObject.put("password", pwd);
                    RequestBody body = RequestBody.create(jsonObject.toString(), Constant.JSON);

                    Request request = new Request.Builder().url("https://market.vendor-shop.example/api/authCode")
                            .addHeader("content-type", "application/json").post(body).build();
                    Response resp = client.newCall(request).execute();
                    if ( resp.isSuccessful() ) {
                        String json = resp.body().string();
                        JsonObject jsonResp = new JsonParser().parse(json).getAsJsonObject();
                        if ( jsonResp.has("authenticated") ) {
                            // On success the number is saved only now, unlike registration, so a
                            // failed reset leaves the stored number unchanged.
                            if ( jsonResp.get("authenticated").getAsBoolean() ) {
                                String token = jsonResp.get("token").getAsString();
                                Hawk.put("USER_MOBILE", mobile);
                                Hawk.put("ymUserToken", token);
                                MyApplication.getInstance().loadYmUserInfo();
                                // The token is stored and user info loading begun before message 2
                                // navigates home and shows the success toast.
                                handler.sendEmptyMessage(2);
                            } else {
                                // authenticated false shows the server's errorMessage when
                                // present; a reply without authenticated falls to the generic
                                // error below.
                                if ( jsonResp.has("errorMessage") ) {
                                    tvError.post(() -> tvError.setText(jsonResp.get("errorMessage").getAsString()));
                                }
                            }
                        } else {
                            tvError.post(() -> tvError.setText(R.string.request_error));
                        }
                    } else {
                        // A non-2xx status only closes the response; no error text is shown.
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
     * Requests a code for the entered number; a reply with success true sends message 0, which
     * starts the countdown on the main thread.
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
                        // Catches field-type errors while reading the reply, such as a non-boolean
                        // success, and reports them like the outer catch.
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
     * Writes the seconds left into the label; at 0 it hides the label and shows the retrieve
     * button again.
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
        // Popping up to and including main_navigation empties the back stack, so Back from home
        // does not reopen this form.
        Navigation.findNavController(rootView).navigate(R.id.navigation_home, null, (new NavOptions.Builder())
            .setEnterAnim(R.anim.slide_right_in)
            .setExitAnim(R.anim.slide_left_out)
            .setPopEnterAnim(R.anim.slide_left_in)
            .setPopExitAnim(R.anim.slide_right_out)
            .setPopUpTo(R.id.main_navigation, true).build());


        // Shown after navigation starts, using the application text for a successful reset, for
        // the long toast duration.
        Toast toast = Toast.makeText(getContext(), "",Toast.LENGTH_LONG);
        toast.setText(getText(R.string.me_user_reset_success));
        toast.show();
    }

    @Override
    public void onBannerReady(View adView) {
        // Null views are ignored; a ready ad replaces whatever the container held.
        if (adView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose() {
        // Both closing and error clear the container, guarded against callbacks before the view
        // exists.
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
