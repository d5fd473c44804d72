/*
 * Shows a list of cashout records in a RecyclerView, with an optional banner ad above it. The
 * adapter supplies the rows and also provides the list's scroll listener. The view is inflated
 * once and reused, so onCreateView only builds the list on its first call. onViewCreated runs on
 * every attach and starts both the ad load and the adapter load. The ad agent is given this
 * fragment as the listener, and its banner callbacks fill or clear the banner container.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class CashoutRecordFragment extends LoadingFragment implements BannerADListener {

    /**
     * Cached across view recreation, so the same list and adapter are handed back when the
     * fragment is shown again.
     */
    View rootView;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;

    CashoutRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cashout_record, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new CashoutRecordAdapter(getContext());
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
        }

        //防止view重复添加
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused view may still be attached to its previous container. A View can have only one
        // parent, so returning it without removing it would make the framework's addView throw.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //获取广告
        var user = (User) Hawk.get("YM_USER");
        // Only users the application reports as unpaid get a banner. The ad object is created once
        // and reused, but a new load is issued on each view creation.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }

        adapter.load();
    }

    /**
     * Releases the banner through the same agent that created it. bannerAD is still null here when
     * the user never qualified for an ad.
     */
    @Override
    public void onDestroy() {
        //销毁广告
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onBannerReady(View banner) {
        // Clears any earlier banner first, so reloads on re-attach do not stack banner views.
        if (banner != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(banner);
        }
    }

    @Override
    public void onBannerADClose() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String errmsg) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
