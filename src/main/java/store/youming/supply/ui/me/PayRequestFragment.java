/*
 * Lets the user choose a one-, two- or three-year package, shows its price and the due date it
 * would give, and passes the chosen package type on to the confirm screen. The radio group maps
 * each button to productPackageType, and every change rebuilds a one-line Recharge whose computed
 * amount fills the amount text. Links lead to the member rights and recharge history screens, and
 * unpaid users also get a banner ad.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.orhanobut.hawk.Hawk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.ProductPackage;
import store.youming.supply.beans.Recharge;
import store.youming.supply.beans.RechargeDetail;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.DateUtil;

public class PayRequestFragment extends LoadingFragment implements BannerADListener {
    View rootView;
    TextView tvAfterPay;
    TextView tvAmount;
    RadioGroup rgPackage;
    // package type: 1 = three years, 2 = two years, 3 = one year
    int productPackageType;
    /**
     * Reused across selections; its details are rebuilt on each calculation, so the amount shown
     * reflects only the current package.
     */
    Recharge recharge;
    String TAG = PayRequestFragment.class.getSimpleName();
    IBannerAD bannerAD;
    ViewGroup bannerContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view, its listeners and the first calculation are set up only once; later calls
        // reuse the cached view.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_pay_request, container, false);
            bannerContainer = rootView.findViewById(R.id.banner_container);
            rgPackage = rootView.findViewById(R.id.rg_package);
            rgPackage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    selectRadioBtn(group, checkedId);
                }
            });

            tvAfterPay = rootView.findViewById(R.id.tv_after_pay);
            tvAmount = rootView.findViewById(R.id.tv_amount);

            View nextBtn = rootView.findViewById(R.id.btn_next);
            nextBtn.setOnClickListener(v -> doNext(v));

            View detailLink = rootView.findViewById(R.id.tv_member_benefits);
            detailLink.setOnClickListener(v -> gotoMemberRights(v));

            View historyBtn = rootView.findViewById(R.id.btn_recharge_history);
            historyBtn.setOnClickListener(v -> gotoHistory(v));

            // Defaults to the three-year package and fills in the price and due date before any
            // radio button fires.
            productPackageType = 1;
            caculateProudctPackage();

        }

        // Detached from any earlier parent, since a view can be added to only one.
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
        // Same banner handling as the history screen: unpaid users only, with the banner object
        // created once.
        if(MyApplication.getInstance().isUnpayUser(ymUser)) {
            if(bannerAD==null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if(bannerAD!=null) {
                bannerAD.loadBanner();
            }
        }

    }

    @Override
    public void onDestroy() {
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    private void gotoMemberRights(View v) {
        Navigation.findNavController(v).navigate(R.id.action_request_to_member_rights);
    }

    private void gotoHistory(View v) {
        Navigation.findNavController(v).navigate(R.id.action_request_to_history);
    }

    /**
     * Only the package type is passed on; the Recharge built on this screen stays here.
     */
    private void doNext(View v) {
        Bundle args = new Bundle();
        args.putInt("productPackageType", productPackageType);
        Navigation.findNavController(v).navigate(R.id.action_request_to_confirm, args);
    }

    /**
     * Button one selects type 3 (one year) and button three selects type 1 (three years). An
     * unknown id leaves the type unchanged, but the package is still recomputed.
     */
    private void selectRadioBtn(RadioGroup radioGroup, int radioBtnId) {
        switch (radioBtnId) {
            case R.id.rg_package_one:
                productPackageType = 3;
                break;
            case R.id.rg_package_two:
                productPackageType = 2;
                break;
            case R.id.rg_package_three:
                productPackageType = 1;
                break;
            default:
                break;
        }

        caculateProudctPackage();
    }

    /**
     * Builds the package for productPackageType, works out the new due date, and writes both to
     * the screen.
     */
    private void caculateProudctPackage() {

        if(recharge == null) {
            recharge = new Recharge();
        }
        final ProductPackage productPackage = new ProductPackage();

        User ymUser = (User)Hawk.get("YM_USER");
        Date toDate = ymUser.getMarketDueTime();
        Date today = new Date();
        // A membership that is still running is extended from its due time, and an expired or
        // missing one from now. For example, with nine months left, the one-year package ends one
        // year and nine months from now.
        if (toDate == null || DateUtil.isBefore(toDate, today)) {
            toDate = today;
        }

        Date dueDate = null;

        // Type 1 gives 6980 for three years and type 2 gives 5998 for two years; any other value
        // gives 2999 for one year.
        if (productPackageType == 1) {
            productPackage.setId(23L);
            productPackage.price = new BigDecimal(6980);
            dueDate = addYear(toDate, 3);
        } else if ( productPackageType == 2) {
            productPackage.setId(22L);
            productPackage.price = new BigDecimal(5998);
            dueDate = addYear(toDate, 2);
        } else {
            productPackage.setId(21L);
            productPackage.price = new BigDecimal(2999);
            dueDate = addYear(toDate, 1);
        }

        // A fresh list replaces the previous package instead of adding to it, holding one detail
        // with quantity 1 whose sum is the package price.
        recharge.details = new ArrayList<>(3);
        final RechargeDetail detail = new RechargeDetail();
        detail.productPackage = productPackage;
        detail.sum = productPackage.price;
        detail.quantity = 1;
        recharge.details.add(detail);

        // The due date is shown to the day only.
        tvAfterPay.setText(getString(R.string.pay_due_date, DateUtil.format(dueDate, "yyyy-MM-dd")));

        tvAmount.setText(BigDecimalUtil.toSymbolString(recharge.caculateAmount()));

    }

    /**
     * Calendar adds whole years; starting from a leap day, a target year that is not a leap year
     * gives the last day of February.
     */
    private Date addYear(final Date fromDate, int year) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        cal.add(Calendar.YEAR, year);
        return cal.getTime();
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
