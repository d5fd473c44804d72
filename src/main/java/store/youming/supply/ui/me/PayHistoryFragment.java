/*
 * Shows the user's recharge history in a vertical RecyclerView driven by PayHistoryAdapter, and
 * places a banner ad above it for users the application reports as unpaid. The root view is
 * inflated once and reused, and the adapter's own scroll listener drives paging. Each
 * onViewCreated reloads page one, and the banner callbacks move the banner into or out of its
 * container.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class PayHistoryFragment extends LoadingFragment implements BannerADListener {
    View rootView;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;
    PayHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view and adapter are kept across view recreation, so coming back to this
        // screen reuses the same list and adapter.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_pay_history, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new PayHistoryAdapter(getContext());
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
        }

        // A cached view can still be attached to its earlier parent, and Android refuses to add a
        // view that already has one, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent!=null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        User ymUser = Hawk.get("YM_USER");
        // Banner only for unpaid users; the banner object is created once and reused when the view
        // is created again.
        if(MyApplication.getInstance().isUnpayUser(ymUser)) {
            if(bannerAD==null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if(bannerAD!=null) {
                bannerAD.loadBanner();
            }
        }

        // Resets paging to page 1 each time the view is created.
        adapter.load();

    }

    @Override
    public void onDestroy() {
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onBannerReady(View banner) {
        // Clears the container before adding, so it holds at most one banner.
        if( banner != null ) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(banner);
        }
    }

    @Override
    public void onBannerADClose() {
        if(bannerContainer!=null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String msg) {
        if(bannerContainer!=null) {
            bannerContainer.removeAllViews();
        }
    }
}
