/*
 * Lets the signed-in user change their password, offers a link to the reset-password screen, and
 * shows a banner ad for users that MyApplication marks as unpaid. The view tree, field bindings
 * and handler are created once in rootView and reused on later view creations. doModifyPassword
 * checks both inputs on the main thread, then sends the old and new passwords to the backend from
 * a worker thread. A success reply passes through handler to modifySuccess, which shows a toast
 * and navigates up. A failure reply writes the server's errorMessage into tvError. Banner
 * callbacks fill or clear bannerContainer.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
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

public class ModifyPasswordFragment extends LoadingFragment implements BannerADListener {

    String TAG = ModifyPasswordFragment.class.getSimpleName();
    EditText etOldPassword;
    EditText etNewPassword;
    View rootView;
    TextView tvError;
    Handler handler;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_modify_password, container, false);

            etOldPassword = rootView.findViewById(R.id.et_old_password);
            etNewPassword = rootView.findViewById(R.id.et_new_password);
            tvError = rootView.findViewById(R.id.tv_error);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            rootView.findViewById(R.id.btn_modify_password).setOnClickListener(v -> doModifyPassword(v));

            // The forget button leaves for the reset screen without sending anything to the
            // backend.
            rootView.findViewById(R.id.btn_forget).setOnClickListener(v -> gotoReset(v));


            // Bound to the main looper because onCreateView runs there. This keeps the toast and
            // the navigation in modifySuccess on the main thread. Only message 0 is handled.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        modifySuccess();
                    }
                }
            };
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored user decides whether an ad is requested. For other users no banner is loaded
        // and the container stays empty.
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The ad object survives view recreation, so the ad agent is asked only once. The
            // banner itself is reloaded on every new view.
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
        // Passes the banner to the ad agent for release before the fragment goes.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    private void doModifyPassword(View v) {
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        // The checks run in order and stop at the first failure: old password shorter than six
        // characters, then new password shorter than six, then the two being equal. For example,
        // "abc123" for both passes the length checks and fails only the last one.
        if (StringUtil.isEmpty(oldPassword) || oldPassword.length() < 6) {
            tvError.setText(R.string.me_user_old_password_error);
            return;
        }

        if (StringUtil.isEmpty(newPassword) || newPassword.length() < 6) {
            tvError.setText(R.string.me_user_new_password_error);
            return;
        }

        if (newPassword.equals(oldPassword)) {
            tvError.setText(R.string.me_user_password_consist_error);
            return;
        }
        // hideLoadDialog in the finally block closes this dialog on every path, including
        // exceptions.
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject paramJson = new JSONObject();
                    // Both passwords travel in the JSON body. The Authorization header carries the
                    // token stored under ymUserToken, or an empty string if there is none.
                    paramJson.put("oldPassword", oldPassword);
                    paramJson.put("newPassword", newPassword);
                    RequestBody body = RequestBody.create(paramJson.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://app-backend.example/api/modifyPassword")
                            .addHeader("content-type", "application/json").addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    //同步请求
                    Response response = client.newCall(request).execute();
                    //判断请求是否成功
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonObject resultJsonObj = new JsonParser().parse(result).getAsJsonObject();
                        // If success is true, message 0 goes to the handler. If success is false
                        // or the key is absent, tvError gets the server's errorMessage if one is
                        // present; otherwise the screen shows no message.
                        if (resultJsonObj.has("success")) {
                            if (resultJsonObj.get("success").getAsBoolean()) {
                                handler.sendEmptyMessage(0);
                            } else if (resultJsonObj.has("errorMessage")) {
                                tvError.post(() -> tvError.setText(resultJsonObj.get("errorMessage").getAsString()));
                            }
                        } else if (resultJsonObj.has("errorMessage")) {
                            tvError.post(() -> tvError.setText(resultJsonObj.get("errorMessage").getAsString()));
                        }
                    } else {
                        // A non-2xx reply is closed without any error text. Only the dialog
                        // closing tells the user something ended.
                        response.close();
                    }
                } catch (Exception e) {
                    // Network failures and malformed replies end up here. They are logged and
                    // shown as the generic request-error toast.
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }


    private void modifySuccess() {
        // Runs on the handler's looper. The long toast is shown before navigateUp pops this
        // screen.
        Toast toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
        toast.setText(getText(R.string.me_user_modify_password_success));
        toast.show();
        NavController controller = Navigation.findNavController(tvError);
        controller.navigateUp();
    }

    private void gotoReset(View v) {
        // Uses the clicked button's view to find the NavController, then follows the action to the
        // reset-password destination.
        NavController controller = Navigation.findNavController(v);
        controller.navigate(R.id.action_modify_to_reset_password);
    }


    @Override
    public void onBannerReady(@Nullable View bannerView) {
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
    public void onBannerError(@NonNull String code) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
