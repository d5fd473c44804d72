/*
 * Completion screen for a cashout that sends the user home, either from its button or from the
 * toolbar Up item. Going home pops the back stack down to the main_navigation graph and then
 * reloads user info. Like the account screen, it caches its root view across view recreations. It
 * shows a banner ad to users the application classes as unpaid, placing the ad in or clearing it
 * from the banner container as the ad listener.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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

public class CashoutDoneFragment extends LoadingFragment  implements BannerADListener{
    String TAG=CashoutDoneFragment.class.getSimpleName();
    IBannerAD bannerAD;
    ViewGroup bannerContainer;
    View rootView;
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Needed so the fragment's onOptionsItemSelected receives the Up item, android.R.id.home.
        setHasOptionsMenu(true);
        // The root view is inflated once and reused; only the first call wires the button and
        // creates the Handler.
        if(rootView==null){
            rootView=inflater.inflate(R.layout.fragment_cashout_done, container, false);
            rootView.findViewById(R.id.btn_goto_home).setOnClickListener(view->{
                gotoHome(view);
            });
            bannerContainer=rootView.findViewById(R.id.banner_container);
            handler=new Handler(Looper.myLooper()){
                @Override
                public void handleMessage(@NonNull Message msg) {
                }
            };
        }
        // A cached view may still have its old parent and must be detached before the new
        // container adds it.
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User user=Hawk.get("YM_USER");
        // The ad is requested only for users the application classes as unpaid; an existing
        // bannerAD is reused and reloaded for each new view.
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
        // Released once per fragment instance, matching the cached bannerAD's lifetime.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up takes the same path as the home button instead of the default one-step back.
        if (item.getItemId() == android.R.id.home) {
            // rootView supplies the view from which the navigation controller is found.
            gotoHome(rootView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void gotoHome(View view){
        NavOptions navOptions=new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, false)
                .build();
        Navigation.findNavController(view).navigate(R.id.navigation_home, null, navOptions);

        // User info is reloaded after leaving, so later screens do not show data from before the
        // cashout.
        MyApplication.getInstance().loadYmUserInfo();
    }

    @Override
    public void onBannerReady(View adView){
        if(adView!=null){
            // Any earlier ad view is removed first, keeping at most one in the container.
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose(){
        // Closing and errors both leave the container empty.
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
