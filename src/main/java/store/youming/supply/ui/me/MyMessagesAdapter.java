/*
 * Shows the signed-in user's business opportunities as a paged list with a footer row, fetched
 * from the server. load() resets paging to page 1 of 10 rows, and loadMore() advances the page.
 * Both then call loadByTerm(), which posts a JSON request on a new thread and parses the total
 * count and the page of rows. The list is replaced or appended through the handler, which then
 * refreshes the view and hides the loading dialog. The paging state in condition is shared by all
 * three methods and decides whether a response replaces or extends the list.
 */
package store.youming.supply.ui.me;

import android.annotation.SuppressLint;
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
import store.youming.supply.beans.BizOpportunity;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.ToastUtil;

public class MyMessagesAdapter extends BaseRecyclerViewAdapter {

    private static final String TAG = MyMessagesAdapter.class.getSimpleName();

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is sent in this class, and it triggers a full refresh; the loading
            // dialog is hidden for any message.
            if (msg.what == 0) {
                notifyDataSetChanged();
            }
            hideLoadDialog();
        }
    };

    /**
     * Starts empty, so before the first response getItemCount returns 1 and only the footer row
     * shows.
     */
    private ArrayList<BizOpportunity> opportunities = new ArrayList<>();

    /**
     * Holds the paging state: current page and page size go out in each request, and the row count
     * from the response drives isEndOfPage.
     */
    private BizOpportunity condition = new BizOpportunity();

    static class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView tvType;
        TextView tvContent;
        TextView tvTime;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }

    public MyMessagesAdapter(Context context) {
        super(context);
    }

    @Override
    public void loadMore() {
        // Moves condition to the next page, and then the same request runs; its response is
        // appended because the page is no longer 1.
        condition.nextPage();
        loadByTerm();
    }

    @Override
    public void load() {
        // Resetting to page 1 makes the next response replace the list instead of appending to it.
        condition.setCurrentPage(1);
        condition.setPageSize(10);
        loadByTerm();
    }

    public void loadByTerm() {
        //请求数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // execute() blocks until the server answers, so the whole request runs on this
                // background thread and not on the UI thread.
                try {
                    JSONObject data = new JSONObject();
                    // After load() the body is {"pageNum":1,"pageSize":10}; each loadMore() raises
                    // pageNum by one.
                    data.put("pageNum", condition.getCurrentPage());
                    data.put("pageSize", condition.getPageSize());

                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(data.toString(), Constant.JSON);
                    // The request is sent as a JSON POST with the user token read from Hawk as the
                    // Authorization header.
                    Request request = new Request.Builder()
                            .url("https://market.example/api/user/opportunities")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();

                    // A non-2xx status only closes the response; no toast is shown, and the list
                    // and loadStatus stay as they were.
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();

                        JsonParser parser = new JsonParser();
                        JsonObject object = parser.parse(responseData).getAsJsonObject();

                        // A body without recordsTotal is treated as a server error, and its
                        // errorMessage is shown when it has one.
                        if (object.has("recordsTotal")) {
                            long recordsTotal = object.get("recordsTotal").getAsLong();
                            // Stored before the end-of-page check below, so isEndOfPage judges
                            // against this response's total.
                            condition.setRowCount(recordsTotal);

                            // A total of zero clears the list instead of parsing data.
                            if (recordsTotal != 0) {
                                Gson gson = GsonUtil.gson();
                                Type type = new TypeToken<List<BizOpportunity>>() {
                                }.getType();
                                // The data array is read as a list of BizOpportunity using the
                                // app's shared Gson settings.
                                ArrayList<BizOpportunity> page = gson.fromJson(object.get("data"), type);

                                // Page 1 replaces the list and later pages append. With page size
                                // 10, page 3 leaves up to 30 rows. The list changes on the
                                // handler's looper, where the RecyclerView reads it.
                                if (opportunities == null || condition.getCurrentPage() <= 1) {
                                    handler.post(() -> opportunities = page);
                                } else {
                                    handler.post(() -> opportunities.addAll(page));
                                }
                            } else {
                                handler.post(() -> opportunities = new ArrayList<>());
                            }

                            // loadStatus becomes 2 when condition reports the last page and 1
                            // otherwise, and it is set before message 0 is sent.
                            if (condition.isEndOfPage()) {
                                loadStatus = 2;
                            } else {
                                loadStatus = 1;
                            }
                            // The list is refreshed through the handler rather than from this
                            // worker thread, after the change posted above.
                            handler.sendEmptyMessage(0);
                        } else {
                            if (object.has("errorMessage")) {
                                ToastUtil.showToast(MyApplication.getInstance(), object.get("errorMessage").getAsString());
                            } else {
                                ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                            }
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception exp) {
                    // Any exception, such as a network failure or a body that is not a JSON
                    // object, is logged and reported with the generic request error toast.
                    Log.e(TAG, exp.getMessage(), exp);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    // Runs on every path, including the error paths where no message reaches the
                    // handler, so the dialog is hidden even when loading fails.
                    hideLoadDialog();
                }
            }
        }).start();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 根据不同的 viewType创建不同的 ViewHolder
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_messages_item, parent, false);
            return new ContentViewHolder(view);
        } else {
            // 底部加载更多的 ViewHolder
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 根据不同的 viewType绑定不同的 ViewHolder
        int type = getItemViewType(position);

        // The size check keeps positions at or past the list end, such as the extra footer
        // position, from reading the list.
        if (type == TYPE_CONTENT && holder instanceof ContentViewHolder && opportunities != null && opportunities.size() > position) {
            ContentViewHolder ctHolder = (ContentViewHolder) holder;
            BizOpportunity opportunity = opportunities.get(position);
            if (opportunity != null) {
                ctHolder.tvType.setText(opportunity.getOpportunityType().getDesc());
                ctHolder.tvContent.setText(opportunity.getContent());
                // The publish time is shown as yyyy-MM-dd HH:mm:ss.
                ctHolder.tvTime.setText(DateUtil.format(opportunity.getPublishTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        } else if (type == TYPE_FOOTER) {
            handFooter(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One row is added past the data; with 10 messages there are 11 rows, and position 10
        // never binds as content.
        return opportunities.size() + 1;
    }
}
