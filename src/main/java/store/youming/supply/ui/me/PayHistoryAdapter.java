/*
 * Backs a paged recharge history list. load or loadMore sets the page on a shared BizOpportunity,
 * and loadByTerm posts that page number and size to the recharge endpoint on a new worker thread.
 * The reply's total goes back into the same condition object, and its data array becomes Recharge
 * objects. The list swap or append and the redraw both go through the handler, so the RecyclerView
 * sees the list change on the handler's thread. onBindViewHolder fills a content row from the
 * recharge at that position, and handFooter takes the one extra slot at the end.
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.beans.BizOpportunity;
import store.youming.supply.beans.Recharge;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.BigDecimalUtil;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.ToastUtil;

public class PayHistoryAdapter extends BaseRecyclerViewAdapter {
    private static final String TAG = PayHistoryAdapter.class.getSimpleName();
    /**
     * Starts empty so getItemCount works before the first reply arrives; after that it is only
     * replaced or extended inside runnables posted to the handler.
     */
    private ArrayList<Recharge> recharges = new ArrayList<>();
    /**
     * Paging state shared by load, loadMore and the worker thread: current page, page size, and
     * the row total stored from the last reply.
     */
    private BizOpportunity condition;

    /**
     * Bound to the looper of the thread that constructs the adapter, which PayHistoryFragment does
     * in onCreateView. Message 0 triggers a full redraw; every message, whatever its code, also
     * hides the loading dialog.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what == 0) {
                notifyDataSetChanged();
            }
            hideLoadDialog();
        }
    };

    public PayHistoryAdapter(Context context) {
        super(context);
        condition = new BizOpportunity();
    }

    /**
     * Restarts at page 1 with 10 rows per page, so the reply replaces the list instead of being
     * appended to it.
     */
    public void load() {
        condition.setCurrentPage(1L);
        condition.setPageSize(10L);
        loadByTerm();
    }

    /**
     * Moves to the next page, then fetches it; any page above 1 makes the reply append to the
     * existing list.
     */
    public void loadMore() {
        condition.nextPage();
        loadByTerm();
    }

    public void loadByTerm() {

        // execute blocks until the reply arrives, so the request runs on a fresh thread, and each
        // call builds its own thread and OkHttpClient.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject json = new JSONObject();
                    json.put("pageNum", condition.getCurrentPage());
                    json.put("pageSize", condition.getPageSize());

                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(json.toString(), Constant.JSON);
                    final Request request = new Request.Builder()
                            .url("https://market.supply.example/api/recharges")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Call call = client.newCall(request);
                    // Synchronous call; network failures throw here and are handled by the catch
                    // below.
                    Response res = call.execute();

                    // A non-2xx reply is only closed, with no toast; the finally block still hides
                    // the loading dialog.
                    if (res.isSuccessful()) {
                        String payload = res.body().string();

                        JsonParser parser = new JsonParser();
                        JsonElement element = parser.parse(payload);
                        JsonObject resObj = element.getAsJsonObject();

                        // recordsTotal marks a page reply. Without it the reply is treated as an
                        // error and shown as a toast, using errorMessage when the server sent one
                        // and the generic request error otherwise.
                        if(resObj.has("recordsTotal")) {
                            long total = resObj.get("recordsTotal").getAsLong();
                            // The total is stored on condition before isEndOfPage is checked
                            // below.
                            condition.setRowCount(total);
                            // A total of zero empties the list. Otherwise the parsed page replaces
                            // the list when no list exists yet or the current page is 1 or lower,
                            // and is appended to it for later pages.
                            if (total != 0) {
                                Gson gson = GsonUtil.gson();
                                Type listType = new TypeToken<List<Recharge>>() {}.getType();
                                // data is read as a JSON array of Recharge through the app's
                                // shared Gson setup.
                                ArrayList<Recharge> list = gson.fromJson(resObj.get("data"), listType);
                                // The list changes on the handler's looper, where the
                                // RecyclerView reads it.
                                if (recharges == null || condition.getCurrentPage() <= 1) {
                                    handler.post(() -> recharges = list);
                                } else {
                                    handler.post(() -> recharges.addAll(list));
                                }
                            } else {
                                handler.post(() -> recharges = new ArrayList<Recharge>());
                            }

                            // 2: no more pages, 1: more pages to load
                            if (condition.isEndOfPage()) {
                                loadStatus = 2;
                            } else {
                                loadStatus = 1;
                            }

                            // Message 0 makes the handler call notifyDataSetChanged on its own
                            // thread, after the change posted above.
                            handler.sendEmptyMessage(0);
                        } else if (resObj.has("errorMessage")) {
                            ToastUtil.showToast(MyApplication.getInstance(), resObj.get("errorMessage").getAsString());
                        } else {
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                        }


                    } else {
                        res.close();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    // Hides the loading dialog on every path, including the non-2xx branch, which
                    // otherwise shows nothing.
                    hideLoadDialog();
                }

            }
        }).start();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view type 0: content item, otherwise footer
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_pay_history_item, parent, false);
            return new ContentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Content rows index recharges directly by position, and the footer type goes to
        // handFooter; a null recharge leaves the row's views as they are.
        int type = getItemViewType(position);
        if(type == TYPE_CONTENT && holder instanceof ContentViewHolder){
            ContentViewHolder viewHodler = (ContentViewHolder)holder;
            final Recharge recharge = recharges.get(position);
            if (recharge != null) {
                viewHodler.tvPayOrderCode.setText(recharge.payOrderCode);
                viewHodler.tvCreatime.setText(DateUtil.format(recharge.createTime, "yyyy-MM-dd HH:mm:ss"));
                viewHodler.tvDetail.setText(recharge.renderDetails());
                viewHodler.tvAmout.setText(getContext().getString(R.string.pay_history_amount, BigDecimalUtil.toSymbolString(recharge.amount)));
                // Channel and status are optional in the reply, so their lines are written only
                // when they are present.
                if(recharge.channel!=null) {
                    viewHodler.tvPayChannel.setText(getContext().getString(R.string.pay_history_pay_channel, recharge.channel.getDesc()));
                }
                if(recharge.status !=null) {
                    viewHodler.tvRechargeStatus.setText(getContext().getString(R.string.pay_history_recharge_status, recharge.status.getDesc()));
                }
                viewHodler.tvRechargeTime.setText(getContext().getString(R.string.pay_history_recharge_time, DateUtil.format(recharge.rechargeTime, "yyyy-MM-dd HH:mm:ss")));
            }
        } else if (type == TYPE_FOOTER) {
            handFooter(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One slot more than the loaded recharges, for the footer: 10 recharges give 11 items, and
        // an empty list still gives a count of 1.
        return( recharges.size() + 1);
    }

    /**
     * Holds the seven text views of one recharge row, looked up once when the row is inflated so
     * that binding needs no further findViewById calls.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView tvPayOrderCode;
        TextView tvCreatime;
        TextView tvRechargeTime;
        TextView tvDetail;
        TextView tvAmout;
        TextView tvPayChannel;
        TextView tvRechargeStatus;

        public ContentViewHolder(View itemView) {
            super(itemView);
            tvPayOrderCode = itemView.findViewById(R.id.tv_pay_order_code);
            tvCreatime = itemView.findViewById(R.id.tv_pay_create_time);
            tvRechargeTime = itemView.findViewById(R.id.tv_recharge_time);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            tvAmout = itemView.findViewById(R.id.tv_amout);
            tvPayChannel = itemView.findViewById(R.id.tv_pay_channel);
            tvRechargeStatus = itemView.findViewById(R.id.tv_recharge_status);
        }
    }
}
