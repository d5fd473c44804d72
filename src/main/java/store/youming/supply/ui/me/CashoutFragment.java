/*
 * Runs a cashout form that lets the signed-in user withdraw income, either to their account or to
 * a bank. onViewCreated starts loadAvailable on a worker thread, which fetches the withdrawable
 * amount and then chains loadLastBank to fetch the bank details used last time. That second thread
 * sends message 0, and the handler runs initData on the main looper to fill the labels and fields.
 * While the user edits, the amount watcher caps input at availableAmount and updates the
 * remaining-income label, and the radio group switches the channel and shows or hides the bank
 * fields. submit checks the input, posts a Cashout, and on a success flag sends message 1 so
 * afterCashout can navigate away.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import java.math.BigDecimal;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.Cashout;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

/**
 * Also acts as the banner listener, so the ad agent hands the loaded banner view back through
 * onBannerReady.
 */
public class CashoutFragment extends LoadingFragment implements BannerADListener {

    String TAG = CashoutFragment.class.getSimpleName();

    View rootView;
    TextView tvCurrentIncome;
    TextView tvAvaliableAmount;
    EditText etAmount;
    TextView tvAfterCashout;
    RadioGroup rgChashoutChannel;
    EditText etBank;
    EditText etAccountName;
    EditText etAccount;
    EditText etContactMobile;
    TextView tvError;
    String messsageError = "";
    /**
     * Income taken from the stored user in initData; it stays zero until then, so any remainder
     * computed earlier is zero minus the amount.
     */
    BigDecimal currentAmount = BigDecimal.ZERO;
    /**
     * Written on the loadAvailable worker thread and read by the amount watcher as the upper
     * bound. While it is still zero, typing 5 compares greater, so the field is reset to "0".
     */
    BigDecimal availableAmount = BigDecimal.ZERO;
    /**
     * Decides whether submit requires the bank fields and which screen afterCashout opens; it only
     * changes through selectRadioBtn.
     */
    Cashout.CashoutChannel chashoutChannel = Cashout.CashoutChannel.ACCOUNT;
    /**
     * These four are filled on the loadLastBank thread from the previous cashout, then copied into
     * the inputs by initData.
     */
    String bank;
    String accountName;
    String account;
    String contactMobile;

    /**
     * Created once per fragment instance in onViewCreated and kept across view recreation, then
     * released in onDestroy.
     */
    IBannerAD bannerAD;
    ViewGroup bannerContainer;
    Handler handler;
    Group groupBankInfo;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and cached, so listeners and the handler are attached
        // just on the first call and survive later onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cashout, container, false);

            tvCurrentIncome = rootView.findViewById(R.id.tv_current_income);
            tvAvaliableAmount = rootView.findViewById(R.id.tv_avaliable_amount);
            etAmount = rootView.findViewById(R.id.et_amount);
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    cashoutAmountChange(s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            tvAfterCashout = rootView.findViewById(R.id.tv_after_cashout);
            rgChashoutChannel = rootView.findViewById(R.id.rg_chashout_channel);
            rgChashoutChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    selectRadioBtn(group, checkedId);
                }
            });

            etBank = rootView.findViewById(R.id.et_bank);
            etAccountName = rootView.findViewById(R.id.et_account_name);
            etAccount = rootView.findViewById(R.id.et_account);
            etContactMobile = rootView.findViewById(R.id.et_contact_mobile);

            groupBankInfo = rootView.findViewById(R.id.group_bank_info);

            tvError = rootView.findViewById(R.id.tv_error);

            rootView.findViewById(R.id.btn_all).setOnClickListener((view)->{
                allAmount(view);
            });

            rootView.findViewById(R.id.bnt_submit).setOnClickListener((view)->{
                submit(view);
            });

            bannerContainer = rootView.findViewById(R.id.banner_container);

            // Bound to the looper of the thread calling onCreateView, so both messages run their
            // UI work there. The isAdded check drops replies that arrive after the fragment has
            // left its activity.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (isAdded()) {
                        // Message 0 comes from loadLastBank and 1 from a successful submit.
                        if (msg.what == 0) {
                            initData();
                        } else if (msg.what == 1) {
                            afterCashout();
                        }
                    }
                }
            };


        }

        // The cached view may still sit in a previous container, and adding a view that already
        // has a parent throws IllegalStateException, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Released in onDestroy, not onDestroyView, because bannerAD lives as long as the fragment
        // rather than the view.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Banners are only requested when the application's isUnpayUser check accepts the stored
        // user. getBannerAD may return null, in which case nothing is loaded.
        User user = Hawk.get("YM_USER");
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
        // Runs on every view creation, so returning to this screen refetches the available amount
        // and the last bank details.
        loadAvailable();
    }

    /**
     * Runs on the main looper after both requests succeed. Without a stored user nothing is
     * updated. The remainder starts at the full income because no amount has been entered yet.
     */
    private void initData() {
        User user = Hawk.get("YM_USER");
        if (user != null){
            currentAmount = user.getIncomeAmount();
            tvCurrentIncome.setText(BigDecimalUtil.toSymbolString(currentAmount));
            tvAvaliableAmount.setText(BigDecimalUtil.toSymbolString(availableAmount));
            tvAfterCashout.setText(getString(R.string.cashout_income_remain, BigDecimalUtil.toSymbolString(currentAmount)));
            // Saved values only overwrite an input when they are non-empty, so an empty field in
            // the last cashout keeps whatever text is already there.
            if (!StringUtil.isEmpty(bank)) {
                etBank.setText(bank);
            }
            if (!StringUtil.isEmpty(accountName)){
                etAccountName.setText(accountName);
            }
            if (!StringUtil.isEmpty(account)){
                etAccount.setText(account);
            }
            if (!StringUtil.isEmpty(contactMobile)){
                etContactMobile.setText(contactMobile);
            }
        }
    }

    /**
     * Amounts above availableAmount are replaced with availableAmount. That setText fires this
     * listener again with the clamped value, which then takes the else branch. The remaining label
     * shows the current income less the amount. Example: with 120.00 income and 100.00 available,
     * typing 150 gives 100.00 and remaining 20.00, while typing 30 gives remaining 90.00. Empty
     * text, or a lone decimal point, leaves the remaining label unchanged.
     */
    private void cashoutAmountChange(CharSequence s, int start, int before, int count) {
        String amountText = StringUtil.getSafeStr(s);
        // A lone "." is skipped because new BigDecimal(".") throws NumberFormatException.
        if (!StringUtil.isEmpty(amountText) && !".".equals(amountText)) {
            BigDecimal amount = new BigDecimal(amountText);
            // compareTo returns 1 only when strictly greater, so typing exactly the available
            // amount is accepted as is.
            if (amount.compareTo(availableAmount) == 1) {
                etAmount.setText(availableAmount.toString());
            } else {
                BigDecimal remain = currentAmount.subtract(amount);

                tvAfterCashout.setText(getString(R.string.cashout_income_remain, BigDecimalUtil.toSymbolString(remain)));
            }
        }
    }

    /**
     * Fills in the maximum amount. The setText also fires the watcher, which computes the same
     * remainder.
     */
    private void allAmount(View view){
        etAmount.setText(availableAmount.toString());
        tvAfterCashout.setText(getString(R.string.cashout_income_remain, BigDecimalUtil.toSymbolString(currentAmount.subtract(availableAmount))));
    }

    /**
     * Posts an empty JSON body with the stored token. On success it stores availableAmount and
     * chains loadLastBank, whose finally hides the loading dialog. On an error status the request
     * error is shown; on an exception it is shown and the dialog is hidden here.
     */
    private void loadAvailable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    OkHttpClient client = new OkHttpClient();

                    // The request body is empty and the stored token is the only input; if no
                    // token is stored, the header is sent as an empty string.
                    RequestBody body = RequestBody.create("", Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://api.shop.example/api/cashouts/available")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body).build();

                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {

                        String content = response.body().string();


                        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();

                        // JsonObject.get returns null for a missing "available" member, so the
                        // call throws and the catch block handles it.
                        availableAmount = jsonObject.get("available").getAsBigDecimal();

                        // Started from this worker so it begins only after availableAmount is set;
                        // the loading dialog stays up until that thread's finally.
                        loadLastBank();
                    } else {
                        response.close();
                        ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Fetches the details from the user's last cashout. On a success status it always sends
     * message 0, even when no cashout is returned, so initData still fills the amounts. On an
     * error status no message is sent and the labels keep their earlier text.
     */
    private void loadLastBank() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    OkHttpClient client = new OkHttpClient();

                    RequestBody body = RequestBody.create("", Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://api.shop.example/api/cashouts/lastbank")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body).build();

                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {

                        String content = response.body().string();

                        Log.i(TAG, content);
                        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();
                        // Gson returns null when given a null element, so a response without
                        // "cashout" leaves the four fields as they were.
                        Cashout cashout = GsonUtil.gson().fromJson(jsonObject.get("cashout"), Cashout.class);

                        if (cashout != null) {
                            bank = cashout.getBank();
                            accountName = cashout.getBankAccountName();
                            account = cashout.getBankAccount();
                            contactMobile = cashout.getMobile();
                        }

                        handler.sendEmptyMessage(0);
                    } else {
                        response.close();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                }finally {
                    // Hides the dialog on every path of this thread, including success, failure
                    // status and exceptions.
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Only the two channel ids change state; any other id leaves the channel and bank-field
     * visibility as they were.
     */
    private void selectRadioBtn(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rg_chashout_channel_account:
                this.chashoutChannel = Cashout.CashoutChannel.ACCOUNT;

                if (groupBankInfo != null) {
                    groupBankInfo.setVisibility(View.GONE);
                }
                break;
            case R.id.rg_chashout_channel_bank:
                this.chashoutChannel = Cashout.CashoutChannel.BANK;
                if (groupBankInfo != null) {
                    groupBankInfo.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private void submit(View view){
        // Checks run in order, and the first one that fails writes its message to tvError and
        // stops. A lone "." is rejected here before parsing for the same reason as in the watcher.
        if (StringUtil.isEmpty(etAmount.getText()) || ".".equals(StringUtil.getSafeStr(etAmount.getText()))) {
            tvError.setText(R.string.cashout_request_cashout_amount_empty);
            return;
        }
        BigDecimal amount = new BigDecimal(StringUtil.getSafeStr(etAmount.getText()));
        // compareTo ignores scale, so "0.00" is rejected as zero, whereas equals would treat 0.00
        // and 0 as different.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            tvError.setText(R.string.cashout_request_cashout_amount_zero);
            return;
        }

        // The bank fields are only required for the bank channel; for the account channel their
        // current text is still copied into the request below.
        if (this.chashoutChannel == Cashout.CashoutChannel.BANK) {

            if (StringUtil.isEmpty(etBank.getText())) {
                tvError.setText(R.string.cashout_request_bank_empty);
                return;
            }

            if (StringUtil.isEmpty(etAccountName.getText())) {
                tvError.setText(R.string.cashout_request_account_name_empty);
                return;
            }

            if (StringUtil.isEmpty(etAccount.getText())) {
                tvError.setText(R.string.cashout_request_account_empty);
                return;
            }

            if (StringUtil.isEmpty(etContactMobile.getText())) {
                tvError.setText(R.string.cashout_request_contact_mobile_empty);
                return;
            }

        }

        // Shown before the worker starts. Its finally hides it, and afterCashout hides it again on
        // success.
        showLoadDialog();

        Cashout cashout = new Cashout();

        cashout.setChannel(this.chashoutChannel);
        cashout.setAmount(amount);
        cashout.setBank(StringUtil.getSafeStr(etBank.getText()));
        cashout.setBankAccountName(StringUtil.getSafeStr(etAccountName.getText()));
        cashout.setBankAccount(StringUtil.getSafeStr(etAccount.getText()));
        cashout.setMobile(StringUtil.getSafeStr(etContactMobile.getText()));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    OkHttpClient client = new OkHttpClient();

                    String json = GsonUtil.gson().toJson(cashout);

                    RequestBody body = RequestBody.create(json, Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://api.shop.example/api/cashout/save")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body).build();

                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {

                        String content = response.body().string();

                        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();

                        // Only an explicit true "success" flag counts as success. Any other body
                        // hides the dialog without a message or navigation.
                        if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Runs on the main looper via message 1. Account withdrawals return to the me screen with a
     * success toast, and bank withdrawals move on to the done screen through the navigation
     * action.
     */
    private void afterCashout(){
        hideLoadDialog();

        if (chashoutChannel == Cashout.CashoutChannel.ACCOUNT){
            gotoMy();
            Toast.makeText(this.getContext(), R.string.cashout_success, Toast.LENGTH_LONG).show();
        }
        else{
            Navigation.findNavController(rootView).navigate(R.id.action_cashout_request_to_done);
        }
    }

    private void gotoMy() {
        // Reloads the user info before leaving, so the me screen can show the reduced income.
        MyApplication.getInstance().loadYmUserInfo();
        // setPopUpTo with inclusive true removes everything up to and including main_navigation
        // from the back stack, so back does not return to this form.
        Navigation.findNavController(rootView).navigate(R.id.navigation_me, null,
                new NavOptions.Builder().
                        setEnterAnim(R.anim.slide_right_in).
                        setExitAnim(R.anim.slide_left_out).
                        setPopEnterAnim(R.anim.slide_left_in).
                        setPopExitAnim(R.anim.slide_right_out)
                        .setPopUpTo(R.id.main_navigation, true).build());
    }

    @Override
    public void onBannerReady(View bannerView) {
        // A null banner view is ignored. Otherwise the container is cleared first, so only one
        // banner is ever shown.
        if (bannerView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    @Override
    public void onBannerADClose() {
        // Close and error both clear the container. The null check covers callbacks that arrive
        // before the view has been inflated.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String errMsg) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
