/*
 * Hosts the message list screen: it builds the RecyclerView with a MyMessagesAdapter and starts
 * the first page load. For users that isUnpayUser marks, it also loads a banner ad. The view tree
 * is built once and reused across view recreations, and the banner callbacks swap the ad view in
 * or out of its container. onDestroy hands the banner back to the ad agent.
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

public class MyMessagesFragment extends LoadingFragment implements BannerADListener {

    View rootView;

    MyMessagesAdapter adapter;

    IBannerAD bannerAD;

    ViewGroup bannerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view, and with it the adapter and its loaded rows, is created only on the first
        // call; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_invitees, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MyMessagesAdapter(getContext());
            recyclerView.setAdapter(adapter);
            // The adapter supplies its own scroll listener, so the list and its paging stay inside
            // the adapter.
            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The banner is requested from the ad agent only once and is reloaded on later view
            // creations.
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }

        // Called on every view creation, so each return to this screen reloads from page 1 and
        // replaces the list.
        adapter.load();
    }

    @Override
    public void onDestroy() {
        // 及时销毁不用的广告
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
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
