/*
 * Pages through the signed-in user's income records from the backend and binds them into a
 * RecyclerView whose last row is a footer. load() resets to page 1 with 20 rows and loadMore()
 * moves to the next page; both call loadByTerm, which posts the page number and size as JSON on a
 * new thread, sending the token stored in Hawk under "ymUserToken" as the Authorization header.
 * The reported total is stored in condition, whose end-of-page check sets loadStatus for the
 * footer. List changes and the refresh message both go through handler, and errors appear as
 * toasts.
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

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
import store.youming.supply.beans.Income;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class IncomeRecordAdapter extends BaseRecyclerViewAdapter {
    private static final String TAG = IncomeRecordAdapter.class.getSimpleName();

    /**
     * Looper.myLooper() binds this handler to the thread that constructs the adapter. Message 0
     * means new data and triggers a full refresh; every message also hides the loading dialog.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyDataSetChanged();
            }
            hideLoadDialog();
        }
    };

    /**
     * Backing list for the content rows. After construction it is only replaced or appended
     * through runnables posted to handler.
     */
    private ArrayList<Income> incomes = new ArrayList<>();
    /**
     * A User object serves here only as a paging holder for current page, page size and total row
     * count.
     */
    private User condition = new User();

    public IncomeRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public void load() {
        // Page 1 makes loadByTerm replace the list instead of appending to it.
        condition.setCurrentPage(1L);
        condition.setPageSize(20L);
        loadByTerm();
    }

    @Override
    public void loadMore() {
        // The page size set by an earlier load() is carried over; only the page number advances.
        condition.nextPage();
        loadByTerm();
    }

    public void loadByTerm() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject();
                    // The request body uses the field names pageNum and pageSize, taken from
                    // condition at the moment the thread runs.
                    jsonParam.put("pageNum", condition.getCurrentPage());
                    jsonParam.put("pageSize", condition.getPageSize());

                    OkHttpClient client = new OkHttpClient();
                    RequestBody requestBody = RequestBody.create(jsonParam.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://backend.example/api/incomes")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(requestBody)
                            .build();
                    // execute() blocks until the response arrives, which is why the request runs
                    // on a worker thread rather than the UI thread.
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject rootJson = parser.parse(strResult).getAsJsonObject();
                        // A body counts as a page result only if it has recordsTotal. Otherwise
                        // the server's errorMessage is shown, or the generic request_error text
                        // when that is absent too.
                        if (rootJson.has("recordsTotal")) {
                            long rowCount = rootJson.get("recordsTotal").getAsLong();
                            condition.setRowCount(rowCount);
                            // A total of zero skips reading data and posts an empty list, so no
                            // earlier rows remain on screen.
                            if (rowCount != 0) {
                                Gson gson = GsonUtil.gson();
                                // data is parsed into Income objects with the shared Gson from
                                // GsonUtil.
                                ArrayList<Income> result = gson.fromJson(rootJson.get("data"),
                                        new TypeToken<List<Income>>() {
                                        }.getType());
                                // Page 1 replaces the list and later pages append. With pages of
                                // 20, after page 3 the list holds up to 60 rows. The list changes
                                // on the handler's looper, where the RecyclerView reads it.
                                if (incomes == null || condition.getCurrentPage() <= 1) {
                                    handler.post(() -> incomes = result);
                                } else {
                                    handler.post(() -> incomes.addAll(result));
                                }
                            } else {
                                // An empty list leaves only the footer row, because getItemCount
                                // adds one.
                                handler.post(() -> incomes = new ArrayList<>());
                            }

                            // Update FooterView status
                            if (condition.isEndOfPage()) {
                                // 2 marks that no more pages remain and 1 that more can load, as
                                // decided by condition from the row count just stored; handFooter
                                // reads this value.
                                loadStatus = 2;
                            } else {
                                loadStatus = 1;
                            }

                            // The handler refreshes the list, after the change posted above, and
                            // hides the dialog on its own thread.
                            handler.sendEmptyMessage(0);
                        } else if (rootJson.has("errorMessage")) {
                            // The server's message reaches the user only as a toast; the list and
                            // loadStatus stay unchanged.
                            ToastUtil.showToast(MyApplication.getInstance(), rootJson.get("errorMessage").getAsString());
                        } else {
                            ToastUtil.showToast(MyApplication.getInstance(),
                                    MyApplication.getInstance().getText(R.string.request_error).toString());
                        }

                    } else {
                        // A non-success HTTP status only closes the body: no toast is shown and
                        // the list is left as it was.
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(),
                            MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    // This runs on the worker thread after every path. On success the handler also
                    // hides the dialog after the refresh.
                    hideLoadDialog();
                }
            }
        }
        ).start();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Two row kinds exist: income record rows and the single footer row.
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_income_record_item, parent, false);
            return new ContentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row type comes from getItemViewType. The size check means a position at or past the
        // end of incomes is never read as a record.
        int type = getItemViewType(position);
        if (type == TYPE_CONTENT && holder instanceof ContentViewHolder) {
            if (incomes != null && incomes.size() > position) {
                ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
                Income income = incomes.get(position);
                if (income == null) {
                    return;
                }

                // The recharge user's name goes through StringUtil.getSafeStr before it is put
                // into the formatted string resource.
                contentViewHolder.tvRechargeUser.setText(getContext().getString(R.string.income_recharge_user, StringUtil.getSafeStr(income.getRechargeUser().getName())));
                if (income.getPrimaryInviter() != null) {
                    contentViewHolder.tvPrimaryInviter.setText(getContext().getString(R.string.income_primary_inviter, StringUtil.getSafeStr(income.getPrimaryInviter().getName())));
                    contentViewHolder.tvPrimaryInviter.setVisibility(View.VISIBLE);
                } else {
                    // The inviter line is hidden explicitly because holders are recycled;
                    // otherwise a row with no inviter could show the text left from an earlier
                    // row.
                    contentViewHolder.tvPrimaryInviter.setVisibility(View.GONE);
                }
                // Creation time is shown to the second, for example 2 digits each for month, day,
                // hour, minute and second after a 4-digit year.
                contentViewHolder.tvIncomeTime.setText(DateUtil.format(income.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                contentViewHolder.tvBeforeIncomeAmount.setText(getContext().getString(R.string.income_before_amount, BigDecimalUtil.toSymbolString(income.getBeforeIncomeAmount())));
                contentViewHolder.tvIncomeAmount.setText(getContext().getString(R.string.income_amount, BigDecimalUtil.toSymbolString(income.getAmount())));
            }


        } else if (type == TYPE_FOOTER) {
            // Footer rendering, which depends on loadStatus, is delegated to the base adapter's
            // handFooter.
            handFooter(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer. With 60 records this returns 61: positions 0 to 59 are
        // records and 60 is the footer.
        return incomes.size() + 1;
    }

    /**
     * Caches the five text views of one income row so binding does not look them up again.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView tvRechargeUser;
        TextView tvPrimaryInviter;
        TextView tvIncomeTime;
        TextView tvBeforeIncomeAmount;
        TextView tvIncomeAmount;

        public ContentViewHolder(View itemView) {
            super(itemView);
            tvRechargeUser = itemView.findViewById(R.id.tv_recharge_user);
            tvPrimaryInviter = itemView.findViewById(R.id.tv_primary_inviter);
            tvIncomeTime = itemView.findViewById(R.id.tv_income_time);
            tvBeforeIncomeAmount = itemView.findViewById(R.id.tv_before_income_amount);
            tvIncomeAmount = itemView.findViewById(R.id.tv_income_amount);
        }
    }
}
