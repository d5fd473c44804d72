/*
 * Supplies a RecyclerView with a paged list of business opportunities and one footer row after
 * them. load restarts at page 1 and loadMore moves to the next page; both end in loadByTerm, which
 * reads the user, region and channel lists from Hawk and posts a JSON query from a new thread.
 * Results return through a handler on the constructing thread's looper: list changes are posted as
 * runnables, then message 0 refreshes the view or message 1 reports failure to the host's callback
 * handler. The host sets the region, channel and type indexes before calling load.
 */
package store.youming.supply.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.BizOpportunity;
import store.youming.supply.beans.Region;
import store.youming.supply.ui.BaseRecyclerViewAdapter;
import store.youming.supply.utils.DateUtil;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class MessageAdapter extends BaseRecyclerViewAdapter {
    private static final String TAG = MessageAdapter.class.getSimpleName();

    /**
     * Replaced or extended only inside runnables posted to handler, on the same thread that reads
     * it for binding.
     */
    private ArrayList<BizOpportunity> opportunities;
    /**
     * Carries the page number, page size and total row count between requests.
     */
    private BizOpportunity condition;
    /**
     * handler is this adapter's own; callback belongs to the host and only ever receives message
     * 1.
     */
    Handler handler;
    /**
     * Positions in the stored region and channel lists; typeIndex is sent in the request as a
     * number.
     */
    private int regionIndex = 0;
    private int channelIndex = 0;
    private int typeIndex = 0;
    Handler callback;

    public int getRegionIndex() {
        return regionIndex;
    }

    public void setRegionIndex(int regionIndex) {
        this.regionIndex = regionIndex;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    public MessageAdapter(Context context, Handler callback) {
        super(context);
        this.callback = callback;
        // Message 0 refreshes the list, message 1 is passed on to the host, and either one hides
        // the load dialog.
        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    notifyDataSetChanged();
                }else if (msg.what == 1) {
                    showReload();
                }
                hideLoadDialog();
            }
        };
        opportunities = new ArrayList<>();
        condition = new BizOpportunity();
    }

    /**
     * A null callback means failures are not reported upward.
     */
    private void showReload() {
        if (callback != null) {
            callback.sendEmptyMessage(1);
        }
    }
    @Override
    public void load() {
        // Every load restarts at page 1 with 10 rows per page, so changing a filter drops any
        // appended pages.
        condition.setCurrentPage(1L);
        condition.setPageSize(10L);
        loadByTerm();
    }

    @Override
    public void loadMore() {
        condition.nextPage();
        loadByTerm();
    }

    /**
     * If the user, region list or channel list is missing or a list is empty, nothing is sent and
     * no message follows, so the view neither refreshes nor shows reload.
     */
    public void loadByTerm() {
        List<Region> regions = Hawk.get("regions");
        List<BizChannel> channels = Hawk.get("channels");
        Object ymUser = Hawk.get("YM_USER");
        if (ymUser != null && channels != null && regions != null &&
                !channels.isEmpty() && !regions.isEmpty()) {
            // The call blocks on the network, so it runs on a new thread; Android does not allow
            // network access on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Query fields: page number and size, ids of the chosen region and
                        // channel, the raw type index and the current time as text.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pageNum", condition.getCurrentPage());
                        jsonObject.put("pageSize", condition.getPageSize());
                        // An index past the end of either list throws here and is handled by the
                        // catch block like a network error.
                        jsonObject.put("regionId", regions.get(regionIndex).getId());
                        jsonObject.put("channelId", channels.get(channelIndex).getId());
                        jsonObject.put("typeIndex", typeIndex);
                        jsonObject.put("refreshTime", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                        // A new client is built for each request, with a 60-second connect timeout
                        // and 300-second read and write timeouts.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                                .readTimeout(300000, TimeUnit.MILLISECONDS)
                                .writeTimeout(300000, TimeUnit.MILLISECONDS)
                                .build();
                        RequestBody requestBody = RequestBody.create(jsonObject.toString(),
                                Constant.JSON);
                        // The Authorization header carries the token stored under ymUserToken, or
                        // an empty string when none is stored.
                        Request request = new Request.Builder()
                                .url("https://market.shop.example/api/opportunities")
                                .addHeader("content-type", "application/json")
                                .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                                .post(requestBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        // An unsuccessful HTTP status only closes the response; no message is
                        // sent, so the view is not refreshed and reload is not shown.
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            // An empty body likewise sends no message.
                            if (!StringUtil.isEmpty(result)) {
                                JsonParser parser = new JsonParser();  //创建JSON解析器
                                JsonObject json = parser.parse(result).getAsJsonObject();  //创建JsonObject对象
                                // A recordsTotal field marks a usable reply; without it any
                                // errorMessage is toasted and failure is reported.
                                if (json.has("recordsTotal")) {
                                    long rowCount = json.get("recordsTotal").getAsLong();
                                    condition.setRowCount(rowCount);
                                    // A total of 0 replaces the list with an empty one.
                                    if (rowCount != 0L) {
                                        Gson gson = GsonUtil.gson();
                                        Type listType = new TypeToken<List<BizOpportunity>>() {
                                        }.getType();
                                        ArrayList<BizOpportunity> dataList = gson.fromJson(json.get("data"),
                                                listType);
                                        // Later pages are appended. For example, with a page size
                                        // of 10, page 3 adds rows 21–30 after the first 20. The list
                                        // changes on the handler's looper, where the RecyclerView
                                        // reads it.
                                        if (opportunities != null &&
                                                condition.getCurrentPage() > 1L) {
                                            handler.post(() -> opportunities.addAll(dataList));
                                        } else {
                                            handler.post(() -> opportunities = dataList);
                                        }
                                    } else {
                                        handler.post(() -> opportunities = new ArrayList<>());
                                    }
                                    // footer status: 2 = end of list, 1 = more to load
                                    if (condition.isEndOfPage()) {
                                        loadStatus = 2;
                                    } else {
                                        loadStatus = 1;
                                    }
                                    // Handled after the list change posted above, so the
                                    // RecyclerView is notified once the list has changed.
                                    handler.sendEmptyMessage(0);
                                } else {
                                    if (json.has("errorMessage")) {
                                        ToastUtil.showToast(MyApplication.getInstance(),
                                                json.get("errorMessage").getAsString());
                                    }
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        } else {
                            response.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "----------------------error:" + ex.getMessage(), ex);
                        handler.sendEmptyMessage(1);
                        ToastUtil.showToast(MyApplication.getInstance(),
                                MyApplication.getInstance().getText(R.string.request_error).toString());
                    } finally {
                        // Runs on success and failure alike, in addition to the hide in the
                        // handler.
                        hideLoadDialog();
                    }
                }
            }).start();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //获取item布局
        if (viewType == TYPE_CONTENT) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_item, parent, false);
            return new ContentViewHolder(itemView);
        } else {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_footer, parent, false);
            return new FooterViewHolder(footerView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        int itemViewType = getItemViewType(position);
        // view type 0 = content item, 1 = footer
        if (itemViewType == TYPE_CONTENT && holder instanceof ContentViewHolder) {
            // Skips positions without data, such as when the list has changed between layout and
            // binding.
            if (opportunities == null || opportunities.size() <= position) {
                return;
            }
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            BizOpportunity opportunity = opportunities.get(position);
            if (opportunity == null) {
                return;
            }
            contentViewHolder.tvContent.setText(opportunity.getContent());
            contentViewHolder.tvRegion.setText(opportunity.getRegion().getName());
            contentViewHolder.tvNickName.setText(opportunity.getUserName());
            contentViewHolder.tvTime.setText(DateUtil.format(opportunity.getPublishTime(), "yyyy-MM-dd HH:mm:ss"));
            // The listener keeps the position bound here, and gotoCallPhone looks the opportunity
            // up again by that position.
            contentViewHolder.btnCallPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callPhone(view, position);
                }
            });
        } else if (itemViewType == TYPE_FOOTER) {
            // Footer drawing is left to the base class.
            handFooter(holder, position);
        }
    }

    private void callPhone(View view, int position) {
        gotoCallPhone(view, position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still shows a count of 1.
        return opportunities.size() + 1;
    }

    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent, tvRegion, tvNickName, tvTime;
        Button btnCallPhone;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvRegion = itemView.findViewById(R.id.tv_region);
            tvNickName = itemView.findViewById(R.id.tv_nick_name);
            tvTime = itemView.findViewById(R.id.tv_time);
            btnCallPhone = itemView.findViewById(R.id.btn_call_phone);
        }
    }

    /**
     * Opens the call screen and passes the chosen opportunity's id under the key opportunityId.
     */
    private void gotoCallPhone(View view, int position) {
        NavController controller = Navigation.findNavController(view);
        BizOpportunity opportunity = opportunities.get(position);
        Bundle bundle = new Bundle();
        bundle.putLong("opportunityId", opportunity.getId());
        controller.navigate(R.id.action_home_to_call, bundle);
    }
}
