/*
 * Hosts the invitee list screen: a RecyclerView backed by MyInviteesAdapter and, for users that
 * MyApplication marks as unpaid, a banner ad. The view, the list and the adapter are built once
 * and kept in rootView. Each time the view is created, the adapter reloads from page 1. Scroll
 * events go to a listener supplied by the adapter. Banner callbacks fill or clear bannerContainer.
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

import org.jetbrains.annotations.NotNull;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;

public class MyInviteesFragment extends LoadingFragment implements BannerADListener {
    View rootView;
    MyInviteesAdapter adapter;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_invitees, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            adapter = new MyInviteesAdapter(getContext());
            recyclerView.setAdapter(adapter);
            // The scroll listener comes from the adapter, so scroll handling is kept together with
            // its paging state.
            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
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
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The ad object survives view recreation, so the ad agent is asked only once. The
            // banner is reloaded on every new view.
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
        // Runs on every view creation, including returning to this screen, and always starts again
        // from page 1.
        adapter.load();
    }

    @Override
    public void onDestroy() {
        // Passes the banner to the ad agent for release before the fragment is destroyed.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }


    @Override
    public void onBannerReady(@Nullable View bannerView) {
        if (bannerView != null) {
            // Clears the container first, so only one banner view is shown.
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    @Override
    public void onBannerADClose() {
        // Close and error both empty the container. The null check covers a callback that arrives
        // before onCreateView has set it.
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
