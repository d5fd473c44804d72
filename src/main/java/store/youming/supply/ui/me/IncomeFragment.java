/*
 * Shows the signed-in user's income balance, read from the user object cached in Hawk under
 * "YM_USER", with buttons that navigate to the cash-out request, income record, cash-out record
 * and income description screens. The root view is inflated once and reused each time the view is
 * rebuilt. A banner ad is requested only when the application reports the cached user as unpaid,
 * and the banner callbacks fill or clear the container. A user-status broadcast re-reads the
 * cached user and refreshes the amount.
 */
package store.youming.supply.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import store.youming.supply.ui.BaseFragment;
import store.youming.supply.utils.BigDecimalUtil;

public class IncomeFragment extends BaseFragment implements BannerADListener {
    String TAG = IncomeFragment.class.getSimpleName();

    IBannerAD bannerAD;
    View rootView;
    ViewGroup bannerContainer;
    TextView tvIncomeAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives across onCreateView calls, so inflation, view lookups, the first
        // amount and the listener wiring happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_income, container, false);
            tvIncomeAmount = rootView.findViewById(R.id.tv_income_amount);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            initData();
            rootView.findViewById(R.id.btn_goto_cashout).setOnClickListener(v -> gotoCashout(v));
            rootView.findViewById(R.id.btn_income_record).setOnClickListener(v -> gotoIncomRecord(v));
            rootView.findViewById(R.id.btn_cashout_record).setOnClickListener(v -> gotoCashoutRecord(v));
            rootView.findViewById(R.id.btn_income_desc).setOnClickListener(v -> gotoIncomDesc(v));
        }
        // A reused root can still be attached to the previous container; detaching it first
        // matters because Android throws IllegalStateException when a view that already has a
        // parent is added again.
        ViewGroup vg = (ViewGroup) rootView.getParent();
        if (vg != null) {
            vg.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            // The banner object is kept across view rebuilds and only reloaded. The agent may
            // return null, and then no banner is shown.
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
        // bannerAD is still null here when the user was not unpaid or the agent returned none, and
        // it is passed to the agent as it is.
        MyApplication.getInstance().getAdAgent().destoryBanner(this.bannerAD);
        super.onDestroy();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts can arrive while the fragment is not attached to an activity; the refresh is
        // skipped then.
        if (!isAdded()) {
            return;
        }
        if ("INTENT_ACTION_YM_USER_STATUS".equals(action)) {
            initData();
        }
    }

    /**
     * With no cached user or an anonymous one, this returns early and the text view keeps whatever
     * it showed before.
     */
    private void initData() {
        User user = Hawk.get("YM_USER");
        if (user == null || user.isAnonymous()) {
            return;
        }
        tvIncomeAmount.setText(BigDecimalUtil.toSymbolString(user.getIncomeAmount()));
    }

    private void gotoCashout(View v) {
        Navigation.findNavController(v).navigate(R.id.action_income_to_cashout_request);
    }

    private void gotoIncomRecord(View v) {
        Navigation.findNavController(v).navigate(R.id.action_income_to_record);
    }

    private void gotoIncomDesc(View v) {
        Navigation.findNavController(v).navigate(R.id.action_income_to_desc);
    }

    private void gotoCashoutRecord(View v) {
        Navigation.findNavController(v).navigate(R.id.action_income_to_cashout_record);
    }

    @Override
    public void onBannerReady(View adView) {
        // Clearing first keeps at most one ad view in the container when a later banner replaces
        // an earlier one; a null ad view leaves it unchanged.
        if (adView != null){
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    @Override
    public void onBannerADClose() {
        // On close or error the container is emptied, so no stale ad remains.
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
