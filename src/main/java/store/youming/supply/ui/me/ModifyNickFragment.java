/*
 * Lets the signed-in user change their nickname, and shows a banner ad on the same screen for
 * users that MyApplication marks as unpaid. The view tree, the field bindings and the handler are
 * built once and kept in rootView, so they survive when the fragment's view is recreated. Pressing
 * submit calls save, which checks the length on the main thread and then posts the new name to the
 * backend from a worker thread. A success reply goes back through handler to modifySuccess, which
 * reloads the user info and navigates up. Banner callbacks fill or clear bannerContainer.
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

public class ModifyNickFragment extends LoadingFragment implements BannerADListener {

    String TAG = ModifyNickFragment.class.getSimpleName();

    View rootView;
    EditText etNickName;
    TextView tvError;
    Handler handler;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_modify_nick, container, false);

            etNickName = rootView.findViewById(R.id.et_nick_name);
            tvError = rootView.findViewById(R.id.tv_error);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            rootView.findViewById(R.id.btn_submit).setOnClickListener(v -> save());

            // Created with the looper of the thread running onCreateView, which is the main
            // thread, so modifySuccess touches views and navigation there. Only message 0 is acted
            // on.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        modifySuccess();
                    }
                }
            };
        }
        //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored user decides whether an ad is requested at all. For other users no banner is
        // ever asked for, so bannerContainer stays empty.
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The ad object is kept across view recreations, so only the first view creation asks
            // the ad agent for one. Every later view creation just loads the banner again.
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
        // Hands the banner back to the ad agent for release before the fragment itself is
        // destroyed.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    private void save() {
        String newNickName = etNickName.getText().toString();
        // Rejects names shorter than three characters. For example, "ab" shows the error and sends
        // nothing, while "abc" goes on to the request.
        if (StringUtil.isEmpty(newNickName) || newNickName.length() < 3) {
            tvError.setText(R.string.me_user_nick_name_least);
            return;
        }
        // The dialog is hidden in the finally block below, so it closes whether the request
        // succeeds, fails or throws.
        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The call below is synchronous and blocks this thread until the reply
                    // arrives, which is why it runs on a new Thread rather than the main thread.
                    OkHttpClient client = new OkHttpClient();
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("newName", newNickName);
                    RequestBody body = RequestBody.create(paramJson.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://app-backend.example/api/modifyName")
                            .addHeader("content-type", "application/json").addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    //同步请求
                    Response response = client.newCall(request).execute();
                    //判断请求是否成功
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonObject resultJsonObj = new JsonParser().parse(result).getAsJsonObject();
                        // There are three outcomes. If success is true, message 0 goes to the
                        // handler. If success is false or the key is missing, the server's
                        // errorMessage is shown in tvError when present; otherwise nothing is
                        // shown.
                        if (resultJsonObj.has("success")) {
                            if (resultJsonObj.get("success").getAsBoolean()) {
                                // Control returns to the handler's looper here, where
                                // modifySuccess is allowed to navigate.
                                handler.sendEmptyMessage(0);
                            } else if (resultJsonObj.has("errorMessage")) {
                                tvError.post(() -> tvError.setText(resultJsonObj.get("errorMessage").getAsString()));
                            }
                        } else if (resultJsonObj.has("errorMessage")) {
                            tvError.post(() -> tvError.setText(resultJsonObj.get("errorMessage").getAsString()));
                        }
                    } else {
                        // A non-2xx reply is closed and no error text is shown. The loading dialog
                        // still closes.
                        response.close();
                    }
                } catch (Exception e) {
                    // Any exception, including a reply that is not a JSON object, is logged and
                    // reported with the generic request-error toast.
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();

    }

    private void modifySuccess() {
        // Runs loadYmUserInfo first, then looks up the NavController through tvError, which is
        // inflated together with the rest of rootView.
        MyApplication.getInstance().loadYmUserInfo();
        NavController controller = Navigation.findNavController(tvError);
        controller.navigateUp();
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
