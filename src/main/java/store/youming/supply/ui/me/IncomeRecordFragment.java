/*
 * Hosts the income record list. It inflates its layout once, attaches an IncomeRecordAdapter to a
 * vertical RecyclerView and registers the adapter's scroll listener. The first page loads every
 * time the view is created. A banner ad is requested only for users the application reports as
 * unpaid, and the banner callbacks fill or clear its container.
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

public class IncomeRecordFragment extends LoadingFragment implements BannerADListener {


    View rootView;
    ViewGroup bannerContainer;
    IBannerAD bannerAD;
    IncomeRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView and adapter are set up only with the first inflation; later rebuilds
        // reuse both, along with the rows already loaded.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_income_record, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new IncomeRecordAdapter(getContext());
            recyclerView.setAdapter(adapter);
            // The listener comes from the adapter itself, so the adapter receives this list's
            // scroll events.
            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
        }
        // A reused root can still be attached to its old container and must be detached before
        // being returned for the new one.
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
        // Every view creation, including a return to this screen, resets paging to page 1 and
        // replaces the list with fresh data.
        adapter.load();
    }

    @Override
    public void onDestroy() {
        // The banner is released when the fragment is destroyed, not when its view is.
        MyApplication.getInstance().getAdAgent().destoryBanner(this.bannerAD);
        super.onDestroy();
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
