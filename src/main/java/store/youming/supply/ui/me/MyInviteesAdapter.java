/*
 * Loads the user's invitees from the backend page by page and shows each one's name and
 * registration date in a RecyclerView list, followed by a footer row. load restarts at page 1 with
 * 20 rows per page, and loadMore moves condition to the next page; both then call loadByTerm,
 * which runs the request on a worker thread. Results are applied to inviteeUsers through handler
 * posts, followed by message 0, which refreshes the list and hides the loading dialog. condition
 * holds the paging state that these calls share and that the end-of-pages check reads when setting
 * loadStatus.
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

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.ToastUtil;

public class MyInviteesAdapter extends BaseRecyclerViewAdapter {
    /**
     * Built on the looper of the thread that constructs the adapter. Any message hides the dialog,
     * but only message 0 also refreshes the list.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                notifyDataSetChanged();
            }
            hideLoadDialog();
        }
    };
    private ArrayList<User> inviteeUsers = new ArrayList<>();
    /**
     * Shared paging state: the current page, the page size, and the row count from the last reply.
     */
    private User condition = new User();
    private static final String TAG = MyInviteesAdapter.class.getSimpleName();

    public MyInviteesAdapter(Context context) {
        super(context);
    }


    @Override
    public void load() {
        // Starting again at page 1 makes loadByTerm replace the list instead of appending to it.
        condition.setCurrentPage(1L);
        condition.setPageSize(20L);
        loadByTerm();
    }

    @Override
    public void loadMore() {
        // If this page's request fails, the finally block in loadByTerm moves the page back by
        // one.
        condition.nextPage();
        loadByTerm();
    }

    public void loadByTerm() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false when no page comes back, so a page loadMore moved to is asked for
                // again.
                boolean loaded = false;
                try {
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("pageNum", condition.getCurrentPage());
                    paramJson.put("pageSize", condition.getPageSize());

                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(paramJson.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://app-backend.example/api/invitees")
                            .addHeader("content-type", "application/json").addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    //同步请求
                    Response response = client.newCall(request).execute();
                    //判断请求是否成功
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonObject resultJsonObj = new JsonParser().parse(result).getAsJsonObject();
                        // Only a reply with recordsTotal counts as a page. Any other reply toasts
                        // its errorMessage, or the generic error if it has none, and leaves the
                        // list unchanged.
                        if (resultJsonObj.has("recordsTotal")) {
                            loaded = true;
                            long total = resultJsonObj.get("recordsTotal").getAsLong();
                            // The total goes into condition before isEndOfPage is checked below.
                            condition.setRowCount(total);
                            if (total != 0) {
                                Gson gson = GsonUtil.gson();
                                Type type = new TypeToken<List<User>>() {
                                }.getType();
                                ArrayList<User> resultData = gson.fromJson(resultJsonObj.get("data"), type);
                                // Later pages are appended and page 1 replaces the list. For
                                // example, page 2 after a 20-row page 1 gives 40 items. The list
                                // changes on the handler's looper, where the RecyclerView reads it.
                                if (inviteeUsers != null && condition.getCurrentPage() > 1) {
                                    handler.post(() -> inviteeUsers.addAll(resultData));
                                } else {
                                    handler.post(() -> inviteeUsers = resultData);
                                }
                            } else {
                                // A total of zero empties the list, whatever page was requested.
                                handler.post(() -> inviteeUsers = new ArrayList<>());
                            }
                            // loadStatus is inherited from BaseRecyclerViewAdapter. It becomes 2
                            // when condition reports the end of the pages and 1 otherwise.
                            if (condition.isEndOfPage()) {
                                loadStatus = 2;
                            } else {
                                loadStatus = 1;
                            }
                            // Sent after the posts above, so on the same looper the list is
                            // already changed when notifyDataSetChanged runs.
                            handler.sendEmptyMessage(0);
                        } else if (resultJsonObj.has("errorMessage")) {
                            ToastUtil.showToast(MyApplication.getInstance(), resultJsonObj.get("errorMessage").getAsString());
                        } else {
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    // Example: loadMore moves from page 2 to page 3 and the request throws, so the
                    // page drops back to 2 and the next loadMore asks for page 3 again. Page 1 is
                    // never lowered.
                    if (!loaded && condition.getCurrentPage() > 1) {
                        condition.setCurrentPage(condition.getCurrentPage() - 1);
                    }
                    // Hides the dialog also on paths that send no message, such as an error reply
                    // or a non-2xx status.
                    hideLoadDialog();
                }
            }
        }).start();
    }


    @NonNull
    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_CONTENT gets the footer layout.
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_invitees_item, parent, false);
            return new ContentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_CONTENT && holder instanceof ContentViewHolder) {
            // Positions at or past the end of the list bind nothing.
            if (inviteeUsers == null || inviteeUsers.size() <= position) {
                return;
            }
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            User invitee = inviteeUsers.get(position);
            if (invitee != null) {
                contentViewHolder.tvNickName.setText(invitee.getName());
                contentViewHolder.tvRegDate.setText(DateUtil.format(invitee.getRegisterDate()));
            }
        } else if (type == TYPE_FOOTER) {
            // Footer binding is left to handFooter, which is inherited from
            // BaseRecyclerViewAdapter.
            handFooter(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One slot past the invitees is kept for the footer, so an empty list still has exactly
        // one row.
        return inviteeUsers.size() + 1;
    }


    /**
     * Holds the two text views of one invitee row, looked up once when the row is created.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView tvNickName;
        TextView tvRegDate;


        public ContentViewHolder(View itemView) {
            super(itemView);

            tvNickName = itemView.findViewById(R.id.tv_nick_name);
            tvRegDate = itemView.findViewById(R.id.tv_reg_date);
        }
    }

}
