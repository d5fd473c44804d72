/*
 * Account settings screen that shows the stored user's nickname, or sends the user to login when
 * the stored user is absent or anonymous. Its buttons lead to nickname, password and
 * account-deletion destinations; account deletion is reached only after a confirmation dialog.
 * Logout posts to the server on a worker thread, and whatever the outcome, message 0 reaches a
 * main-thread Handler whose afterLogout clears the stored token and user, reloads user info and
 * opens login. Users the application classes as unpaid get a banner ad, which this fragment, as
 * its listener, places in or clears from the banner container. A user-status broadcast re-runs
 * initData.
 */
package store.youming.supply.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseFragment;
import store.youming.supply.utils.ToastUtil;

public class AccountSettingFragment extends BaseFragment implements BannerADListener {
    String TAG=AccountSettingFragment.class.getSimpleName();
    /**
     * Created lazily in onViewCreated, reused when the view is recreated, and released only in
     * onDestroy.
     */
    IBannerAD bannerAD;
    ViewGroup bannerContainer;
    /**
     * Inflated once per fragment instance and reused on later onCreateView calls, so lookups,
     * listeners and the handler are set up only once.
     */
    View rootView;
    TextView tvNickName;
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if(rootView==null){
            rootView=inflater.inflate(R.layout.fragment_account_setting, container, false);
            tvNickName=rootView.findViewById(R.id.tv_nick_name);
            bannerContainer=rootView.findViewById(R.id.banner_container);
            // Runs before the listeners are wired; with no signed-in user it navigates to login
            // straight away.
            initData();
            rootView.findViewById(R.id.btn_modify_nick_name).setOnClickListener(view->{
                gotoNickName(view);
            });
            rootView.findViewById(R.id.btn_modify_password).setOnClickListener(view -> {
                gotoModifyPassword(view);
            });
            rootView.findViewById(R.id.btn_logout).setOnClickListener(view->{
                logout(view);
            });
            rootView.findViewById(R.id.btn_logoff).setOnClickListener(view->{
                logoff(view);
            });
            // Lifecycle callbacks run on the main thread, so this Handler delivers there; the
            // logout worker thread posts to it so Hawk clearing and navigation happen on the main
            // thread.
            handler=new Handler(Looper.myLooper()){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // 0: logout request finished
                    if(msg.what==0){
                        afterLogout();
                    }
                }
            };
        }
        // The cached view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent, so it is detached before being returned.
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User user=Hawk.get("YM_USER");
        // The banner is requested only when the application classes the stored user as unpaid; for
        // a reused bannerAD, loadBanner is called again on each new view.
        if(MyApplication.getInstance().isUnpayUser(user)){
            if(bannerAD==null){
                bannerAD=MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if(bannerAD!=null){
                bannerAD.loadBanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tied to the fragment's destruction rather than its view's, matching the lifetime of the
        // cached rootView and bannerAD.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // isAdded guards initData, which may navigate through this fragment's NavHostFragment and
        // therefore needs it attached.
        if (isAdded() && "INTENT_ACTION_YM_USER_STATUS".equals(action)) {
            initData();
        }
    }

    private void initData(){
        User ymUser=Hawk.get("YM_USER");
        if(ymUser==null||ymUser.isAnonymous()){
            gotoLogin();
        }else{
            tvNickName.setText(ymUser.getName());
        }
    }

    private void gotoNickName(View view){
        Navigation.findNavController(view).navigate(R.id.action_account_to_modify_nick);
    }

    private void gotoModifyPassword(View view){
        Navigation.findNavController(view).navigate(R.id.action_account_to_modify_password);
    }

    private void logoff(View view){
        // Navigation to the account-deletion destination happens only from the positive button;
        // cancel just dismisses.
        AlertDialog dialog=new AlertDialog.Builder(requireContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.alert)
                .setMessage(R.string.me_user_confirm_logoff_hint)
                .setPositiveButton(R.string.confirm, (d,which)->{
                    gotoLogoff(view);
                })
                .setNegativeButton(R.string.cancel,(d,which)->{
                    d.dismiss();
                }).create();
        dialog.show();
    }

    private void gotoLogoff(View view){
        Navigation.findNavController(view).navigate(R.id.action_account_to_logoff);
    }

    private void logout(View view){
        Log.d(TAG,"--------------logout--------------------------");
        // OkHttp's execute blocks, and Android forbids network calls on the main thread, so the
        // request runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient client=new OkHttpClient();
                    // The body is an empty JSON payload; the stored token, or an empty string when
                    // none is stored, goes in the Authorization header.
                    RequestBody requestBody=RequestBody.create("",Constant.JSON);
                    Request request=new Request.Builder()
                            .url("https://shop.example/api/user/logout")
                            .addHeader("content-type","application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken",""))
                            .post(requestBody)
                            .build();
                    Response response=client.newCall(request).execute();
                    // A successful response's body is read with string(), which also closes it;
                    // other responses are closed explicitly.
                    if(response.isSuccessful()){
                        String responseData=response.body().string();
                        JsonParser parser=new JsonParser();
                        JsonObject result=parser.parse(responseData).getAsJsonObject();
                    } else {
                        response.close();
                    }
                }catch(Exception e){
                    Log.e(TAG, e.getMessage(), e);
                }finally {
                    // Sits in finally, so the local sign-out runs even when the request fails or
                    // throws; if posting the message fails, a request-error toast is shown
                    // instead.
                    try{
                        handler.sendEmptyMessage(0);
                    }
                    catch (Exception e){
                        Log.e(TAG, e.getMessage(), e);
                        ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                    }
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Token and user are deleted before loadYmUserInfo so the reload finds no stored user, then
     * login is opened.
     */
    private void afterLogout(){
        Hawk.delete("ymUserToken");
        Hawk.delete("YM_USER");
        MyApplication.getInstance().loadYmUserInfo();
        gotoLogin();
    }

    private void gotoLogin(){
        // Popping up to main_navigation inclusively clears the whole main back stack, so Back from
        // login cannot return to this screen.
        NavOptions navOptions=new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, true)
                .build();
        // initData runs in onCreateView, before rootView is in the nav host's hierarchy, so the
        // controller is found through the fragment rather than the view.
        NavHostFragment.findNavController(this).navigate(R.id.navigation_login, null, navOptions);
    }

    @Override
    public void onBannerReady(View adView){
        if(adView!=null){
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose(){
        if(bannerContainer!=null){
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String msg){
        if(bannerContainer!=null){
            bannerContainer.removeAllViews();
        }
    }
}
