/*
 * Runs the confirmation screen shown after a message is published. It shows extra pass-card text
 * for users marked as free market, and a banner for unpaid users. It offers buttons to go home,
 * recharge or share. The root view is inflated once and reused when the view is rebuilt. The
 * toolbar home item goes to the home screen instead of taking the default up action.
 */
package store.youming.supply.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class PublishDoneFragment extends LoadingFragment implements BannerADListener {
    String TAG = PublishDoneFragment.class.getSimpleName();
    View rootView;
    TextView tvPassardInterest;
    Handler handler;

    ViewGroup bannerContainer;
    IBannerAD bannerAD;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
        // Because the view is inflated once per instance, init runs only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_publish_done, container, false);
            tvPassardInterest = rootView.findViewById(R.id.tv_passcard_interest);
            rootView.findViewById(R.id.btn_goto_home).setOnClickListener(view -> gotoHome(view));
            rootView.findViewById(R.id.btn_buy_member).setOnClickListener(view -> gotoRecharge());
            rootView.findViewById(R.id.btn_share).setOnClickListener(view -> shareToWechat(view));

            bannerContainer = rootView.findViewById(R.id.banner_container);

            // This handler ignores every message.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                }
            };
            init();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created. The banner object is made once and reloaded on each
        // call.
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
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Navigates home, then returns false, so the item is reported as not consumed.
        if (item.getItemId() == android.R.id.home) {
            gotoHome(rootView);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    public void init() {
        User user = Hawk.get("YM_USER");
        // The interest text appears only for a cached user marked as free market. If there is no
        // user, it is removed from layout.
        if (user != null && user.isFreeMarket()) {
            tvPassardInterest.setVisibility(View.VISIBLE);
        } else {
            tvPassardInterest.setVisibility(View.GONE);
        }
    }

    private void gotoHome(View view) {
        // Pops back to main_navigation and keeps it on the stack, then reloads the user info.
        Navigation.findNavController(view).navigate(R.id.navigation_home, null, new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, false)
                .build());
        MyApplication.getInstance().loadYmUserInfo();
    }

    /**
     * Signed-in users open the payment screen. Others go to login, which clears the stack up to
     * main_navigation.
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

    private void shareToWechat(View view) {
        MyApplication.getInstance().shareToWechat();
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
        // Closing or failing both empty the container.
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
