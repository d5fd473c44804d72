/*
 * Shows member-rights content with buttons for sharing, contact and an income description screen.
 * Users that MyApplication.isUnpayUser accepts also get a banner ad. The view is inflated once and
 * reused. Because init runs on every onResume, the same banner instance is loaded again each time
 * the screen returns to the foreground.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class MemberRightsFragment extends LoadingFragment implements BannerADListener {

    String TAG = MemberRightsFragment.class.getSimpleName();

    ViewGroup bannerContainer;
    IBannerAD bannerAD;

    View rootView;

    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflation and click wiring happen only on the first call; later view recreations return
        // the cached tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_member_rights, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            rootView.findViewById(R.id.btn_share).setOnClickListener(v -> this.shareToWechat(v));
            rootView.findViewById(R.id.tv_contact).setOnClickListener(v -> this.gotoContact(v));
            rootView.findViewById(R.id.tv_view_detail).setOnClickListener(v -> this.gotoIncomeDesc(v));

            handler = new Handler(Looper.myLooper()) {

                @Override
                public void handleMessage(Message msg) {

                }
            };
        }
        // Detaches the reused tree from its previous parent so it can be added again without an
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Tied to fragment destruction, since bannerAD lives as long as the cached view.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        init();
    }

    private void init() {

        // The banner is created on the first qualifying resume and reloaded on each later one;
        // other users get no banner.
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

    private void shareToWechat(View view) {

        // Sharing is handled entirely by the application object; the clicked view is not used.
        MyApplication.getInstance().shareToWechat();
    }

    private void gotoContact(View v) {

        Navigation.findNavController(v).navigate(R.id.action_member_rights_to_contact);
    }

    private void gotoIncomeDesc(View v) {

        Navigation.findNavController(v).navigate(R.id.action_member_rights_to_income_desc);
    }

    @Override
    public void onBannerReady(View bannerView) {
        // A null view leaves the container as it is; otherwise the new banner replaces any earlier
        // one.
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
