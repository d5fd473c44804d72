/*
 * Shows how many pass cards the stored user has left, with a share button and a link to the income
 * description screen. For users that isUnpayUser marks, it also shows a banner ad. The view is
 * built once and reused, and init() runs on every resume, so the count and the banner reflect the
 * user record in Hawk at that moment. The banner callbacks swap the ad view in or out of its
 * container, and onDestroy hands the banner back to the ad agent.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class PasscardFragment extends LoadingFragment implements BannerADListener {

    String TAG = PasscardFragment.class.getSimpleName();

    View rootView;

    TextView tvRemainPasscardNumber;

    IBannerAD bannerAD;

    ViewGroup bannerContainer;

    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and click listeners are set up only on the first call; later calls reuse them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_passcard, container, false);

            tvRemainPasscardNumber = rootView.findViewById(R.id.tv_remian_passcard_number);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            // The share button triggers the application's share action, and the detail link
            // navigates within the nav graph.
            rootView.findViewById(R.id.btn_share).setOnClickListener(this::shareToWechat);
            rootView.findViewById(R.id.tv_view_detail).setOnClickListener(this::gotoIncomeDesc);

            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                }
            };
        }
        // A reused view may still be attached to its previous container, and Android rejects
        // adding a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // 及时销毁不用的广告
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running init() on each resume refreshes the pass card count from the stored user and
        // reloads the banner.
        init();
    }

    private void init() {
        User user = Hawk.get("YM_USER");
        // With no user stored, the count text keeps whatever it showed before.
        if (user != null) {
            // The pass_card_number string is formatted with the user's pass card count.
            tvRemainPasscardNumber.setText(getString(R.string.pass_card_number, user.getPassCard()));
        }

        // The user is passed even when null, so whether a banner loads then depends on
        // isUnpayUser.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The banner is requested from the ad agent only once, then reloaded on each resume.
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    private void shareToWechat(View view) {
        MyApplication.getInstance().shareToWechat();
    }

    private void gotoIncomeDesc(View view) {
        // Uses the nav controller that owns the clicked view to follow the action to the income
        // description screen.
        Navigation.findNavController(view).navigate(R.id.action_passcard_to_income_desc);
    }

    @Override
    public void onBannerReady(View view) {
        if (view != null) {
            // 注意：请务必保证View可见并且添加到了ViewTree中
            bannerContainer.removeAllViews();
            bannerContainer.addView(view);
        }
    }

    @Override
    public void onBannerADClose() {
        // bannerContainer is only set in onCreateView, so these callbacks check it before
        // clearing.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String error) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
