/*
 * Shows the user's past cashouts as a paged RecyclerView list with a footer row. load resets
 * paging to page 1 with 20 rows and loadMore advances the page; both call loadByTerm. loadByTerm
 * posts the page number and size on a worker thread, then reads the total and the rows. It posts
 * list changes to the handler and then sends message 0, which refreshes the adapter and hides the
 * loading dialog on the same looper. loadStatus tells the footer whether more pages remain.
 */
package store.youming.supply.ui.me;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.beans.Cashout;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class CashoutRecordAdapter extends BaseRecyclerViewAdapter {

    private final static String TAG = CashoutRecordAdapter.class.getSimpleName();

    /**
     * Bound to the looper of the thread that builds the adapter, so list replacement, appending
     * and notifyDataSetChanged all run there in the order they were posted.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {

                notifyDataSetChanged();
            }

            // hide load dialog
            hideLoadDialog();
        }
    };

    /**
     * Only reassigned or appended inside handler posts, never directly on the worker thread.
     */
    private ArrayList<Cashout> cashouts = new ArrayList<>();

    /**
     * A User object is used here only to hold paging state: current page, page size and the row
     * count returned by the server.
     */
    private User condition = new User();

    public CashoutRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public void load() {
        condition.setCurrentPage(1L);
        condition.setPageSize(20L);

        loadByTerm();
    }

    @Override
    public void loadMore() {
        // Advances the page before fetching. That new page number decides in loadByTerm whether
        // the rows are appended or replace the list.
        condition.nextPage();

        loadByTerm();
    }

    public void loadByTerm() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("pageNum", condition.getCurrentPage());
                    jsonParam.put("pageSize", condition.getPageSize());

                    OkHttpClient client = new OkHttpClient();

                    RequestBody body = RequestBody.create(jsonParam.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://api.shop.example/api/cashouts")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body).build();

                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {

                        String content = response.body().string();

                        JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();

                        // A response without "recordsTotal" is treated as an error. The server's
                        // errorMessage is shown when present, otherwise the generic request error.
                        if (jsonObject.has("recordsTotal")) {
                            long recordsTotal = jsonObject.get("recordsTotal").getAsLong();
                            // The row count is stored before isEndOfPage is consulted below, so
                            // the end-of-list check sees this response's total.
                            condition.setRowCount(recordsTotal);
                            if (recordsTotal != 0) {
                                Gson gson = GsonUtil.gson();
                                Type type = new TypeToken<List<Cashout>>() {
                                }.getType();
                                ArrayList<Cashout> items = gson.fromJson(jsonObject.get("data"), type);
                                // Page 1 replaces the list and later pages append to it. A total
                                // of zero empties the list. The list changes on the handler's
                                // looper, where the RecyclerView reads it.
                                if (cashouts == null || condition.getCurrentPage() <= 1) {
                                    handler.post(() -> cashouts = items);
                                } else {
                                    handler.post(() -> cashouts.addAll(items));
                                }
                            } else {
                                handler.post(() -> cashouts = new ArrayList<>());
                            }

                            // 2: no more pages, 1: more pages available
                            if (condition.isEndOfPage()) {
                                loadStatus = 2;
                            } else {
                                loadStatus = 1;
                            }

                            // Handled after the list change posted above, so the RecyclerView is
                            // notified once the list has changed.
                            handler.sendEmptyMessage(0);

                        } else {

                            if (jsonObject.has("errorMessage")) {
                                ToastUtil.showToast(MyApplication.getInstance(), jsonObject.get("errorMessage").getAsString());
                            } else {
                                ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                            }
                        }
                    } else {
                        // A failure status shows no toast, but the finally block still hides the
                        // dialog.
                        response.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                }finally {
                    // Runs on every path. On success the handler hides the dialog again when it
                    // handles message 0.
                    hideLoadDialog();
                }
            }
        }).start();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than content gets the shared footer layout, which handFooter fills using
        // loadStatus.
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent
                    .getContext())
                    .inflate(R.layout.fragment_cashout_record_item, parent, false);
            return new ContentViewHolder(view);
        } else {
            return new FooterViewHolder(LayoutInflater.from(parent
                    .getContext())
                    .inflate(R.layout.item_list_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        // The item count includes the footer and the list can change between notify and bind, so
        // positions beyond the list or null entries are skipped.
        if (type == TYPE_CONTENT && holder instanceof ContentViewHolder) {
            if (this.cashouts == null || cashouts.size() <= position) {
                return;
            }

            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;

            Cashout cashout = cashouts.get(position);
            if (cashout == null) {
                return;
            }

            contentViewHolder.tvCashoutChannel.setText(cashout.getChannel().getDesc());
            contentViewHolder.tvCashoutStatus.setText(cashout.getStatus().getDesc());
            contentViewHolder.tvCashoutTime.setText(DateUtil.format(cashout.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            contentViewHolder.tvBeforeIncomeAmount.setText(getContext().getString(R.string.cashout_before_amount, BigDecimalUtil.toSymbolString(cashout.getBeforeIncomeAmount())));
            contentViewHolder.tvCashoutAmount.setText(getContext().getString(R.string.cashout_amount, BigDecimalUtil.toSymbolString(cashout.getAmount())));

            // Bank rows show the bank, account name, account and remark, each with null text
            // turned into an empty string by getSafeStr.
            if (cashout.getChannel() == Cashout.CashoutChannel.BANK){
                contentViewHolder.tvBank.setText(getContext().getString(R.string.cashout_bank, StringUtil.getSafeStr(cashout.getBank())));
                contentViewHolder.tvBankAccountName.setText(getContext().getString(R.string.cashout_bank_account_name, StringUtil.getSafeStr(cashout.getBankAccountName())));
                contentViewHolder.tvBankAccount.setText(getContext().getString(R.string.cashout_bank_account, StringUtil.getSafeStr(cashout.getBankAccount())));

                contentViewHolder.tvRemark.setText(getContext().getString(R.string.cashout_remark, StringUtil.getSafeStr(cashout.getRemark())));

                contentViewHolder.groupBankInfo.setVisibility(View.VISIBLE);
            }
            else{
                // Holders are recycled, so without hiding the group here a non-bank row could
                // still show the bank fields left by an earlier bank row.
                contentViewHolder.groupBankInfo.setVisibility(View.GONE);
            }

        } else if (type == TYPE_FOOTER) {
            handFooter(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the list for the footer, so an empty list still shows one row.
        return cashouts.size() + 1;
    }


    /**
     * Looks up the item's views once per inflated row, so binding only sets text and visibility.
     */
    static
    class ContentViewHolder extends RecyclerView.ViewHolder {
        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCashoutChannel = itemView.findViewById(R.id.tv_cashout_channel);
            tvCashoutStatus = itemView.findViewById(R.id.tv_cashout_status);
            tvCashoutTime = itemView.findViewById(R.id.tv_cashout_time);
            tvBeforeIncomeAmount = itemView.findViewById(R.id.tv_before_income_amount);
            tvCashoutAmount = itemView.findViewById(R.id.tv_cashout_amount);
            tvBank = itemView.findViewById(R.id.tv_bank);
            tvBankAccountName = itemView.findViewById(R.id.tv_bank_account_name);
            tvBankAccount = itemView.findViewById(R.id.tv_bank_account);
            tvRemark = itemView.findViewById(R.id.tv_remark);
            groupBankInfo = itemView.findViewById(R.id.group_bank_info);
        }

        TextView tvCashoutChannel;
        TextView tvCashoutStatus;
        TextView tvCashoutTime;
        TextView tvBeforeIncomeAmount;
        TextView tvCashoutAmount;
        TextView tvBank;
        TextView tvBankAccountName;
        TextView tvBankAccount;
        TextView tvRemark;
        Group groupBankInfo;
    }
}
