/*
 * Shows the signed-in user's profile and account summary from the User cached in Hawk under
 * YM_USER, with buttons that navigate to related screens. initData fills the views when the view
 * is created and again on each INTENT_ACTION_YM_USER_STATUS broadcast received in handleBroadcast.
 * In both cases it runs only when MyApplication.isNotTempUser() is true. Free-market users see the
 * pass-card and ad areas and get a banner ad; others have those areas hidden. The view tree is
 * inflated once and reused when the view is recreated.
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

import java.util.List;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseFragment;
import store.youming.supply.utils.DateUtil;

public class MeFragment extends BaseFragment implements BannerADListener {

    ViewGroup bannerContainer;
    IBannerAD bannerAD;

    TextView tvNickName;
    TextView tvMobile;
    TextView tvRegDate;
    TextView tvRegRegion;
    TextView tvRegChannel;
    TextView tvAcountAmount;
    TextView tvRewardPoint;
    TextView tvDueDate;
    TextView tvRemianPasscardNumber;

    View passcardContainer;
    View adContainer;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflation, view lookups and click wiring run only on the first call; later calls return
        // the same cached tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            tvNickName = rootView.findViewById(R.id.tv_nick_name);
            tvMobile = rootView.findViewById(R.id.tv_mobile);
            tvRegDate = rootView.findViewById(R.id.tv_reg_date);
            tvRegRegion = rootView.findViewById(R.id.tv_reg_region);
            tvRegChannel = rootView.findViewById(R.id.tv_reg_channel);
            tvAcountAmount = rootView.findViewById(R.id.tv_account_amount);
            tvRewardPoint = rootView.findViewById(R.id.tv_reward_point);
            tvDueDate = rootView.findViewById(R.id.tv_due_date);
            tvRemianPasscardNumber = rootView.findViewById(R.id.tv_remian_passcard_number);
            passcardContainer = rootView.findViewById(R.id.btn_get_passcard);
            adContainer = rootView.findViewById(R.id.ad_container);
            bannerContainer = rootView.findViewById(R.id.banner_container);

            rootView.findViewById(R.id.btn_due_date).setOnClickListener(v -> this.gotoPayRequest(v));
            rootView.findViewById(R.id.btn_get_passcard).setOnClickListener(v -> this.gotoPasscard(v));
            rootView.findViewById(R.id.btn_my_invitees).setOnClickListener(v -> this.gotoMyInvitees(v));
            rootView.findViewById(R.id.btn_my_incomes).setOnClickListener(v -> this.gotoMyIncomes(v));
            rootView.findViewById(R.id.btn_my_message).setOnClickListener(v -> this.gotoMyMessages(v));
            rootView.findViewById(R.id.btn_account_setting).setOnClickListener(v -> this.gotoAccountSetting(v));
            rootView.findViewById(R.id.btn_about).setOnClickListener(v -> this.gotoAbout(v));
            rootView.findViewById(R.id.btn_contact).setOnClickListener(v -> this.gotoContact(v));
        }
        // Detaches the reused tree from its old parent so the framework can add it again without
        // an IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (MyApplication.getInstance().isNotTempUser()) {
            initData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Runs on fragment destruction, matching bannerAD, which is kept along with the cached
        // view.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();

        // Broadcasts can arrive while the fragment is detached; returning here keeps initData from
        // touching views or calling requireActivity() at that time.
        if (!isAdded()) {
            return;
        }

        if ("INTENT_ACTION_YM_USER_STATUS".equals(action)) {

            if (MyApplication.getInstance().isNotTempUser()) {
                initData();
            }
        }
    }

    private void gotoAbout(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_about);
    }

    private void gotoContact(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_contact);
    }

    private void initData() {
        User user = (User) Hawk.get("YM_USER");

        // With no cached user, or an anonymous one, nothing is changed, so the views keep whatever
        // an earlier call set.
        if (!isAdded() || user == null || user.isAnonymous()) {
            return;
        }
        // The cached view may have hidden these containers for an earlier user, so a free-market
        // user gets them shown again. Only free-market users get a banner.
        if (!user.isFreeMarket()) {
            passcardContainer.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        } else {
            passcardContainer.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
            // 获取Banner广告实例
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(this.requireActivity(), this);
            }

            // 加载Banner广告
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }

        tvNickName.setText(user.getName());
        tvMobile.setText(user.getMobile());
        tvRegDate.setText(DateUtil.format(user.getRegisterDate()));
        tvRegRegion.setText(user.getRegion().getName());
        // Each channel name stored under the Hawk key channels is added with a space before it, so
        // channels A and B give " A B". With nothing stored, the label is set empty.
        String channel = "";
        List<BizChannel> channels = Hawk.get("channels");
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                channel += " " + channels.get(i).getName();
            }
        }
        tvRegChannel.setText(channel);

        // The account amount is shown through its toString(), and the reward point through
        // String.valueOf.
        tvAcountAmount.setText(user.getAccountAmount().toString());
        tvRewardPoint.setText(String.valueOf(user.getRewardPoint()));
        tvDueDate.setText(DateUtil.format(user.getMarketDueTime()));
        // The pass-card count is formatted into the pass_card_number string resource.
        tvRemianPasscardNumber.setText(getString(R.string.pass_card_number, user.getPassCard()));
    }

    private void gotoPayRequest(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_pay_request);
    }

    private void gotoPasscard(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_passcard);
    }

    private void gotoMyInvitees(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_my_invitees);
    }

    private void gotoMyIncomes(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_income);
    }

    private void gotoMyMessages(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_my_messages);
    }

    private void gotoAccountSetting(View v) {

        Navigation.findNavController(v).navigate(R.id.action_me_to_account_setting);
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
        // The null checks let these callbacks run safely even before the container has been looked
        // up.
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
