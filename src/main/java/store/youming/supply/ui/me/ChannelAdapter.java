/*
 * Lists the business channels fetched from the server and tracks which ones the user has ticked.
 * load() posts an empty JSON object on a background thread, sending the stored user token, and
 * parses the "data" array with Gson. It then hands the list to a Handler on the adapter's creating
 * thread, which swaps it in and refreshes the rows. Tapping a row's checkbox flips that channel's
 * needAdd flag and keeps selectChannelIds in step; once three ids are selected, unselected rows
 * are drawn disabled. The owning fragment reads the flags back through getChannels().
 */
package store.youming.supply.ui.me;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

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
import store.youming.supply.beans.BizChannel;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.ToastUtil;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BizChannel> channels = new ArrayList<>();

    /**
     * Ids of ticked channels, kept as strings. Its size drives the three-item cap applied in
     * onBindViewHolder, and updateChannel keeps it free of duplicates.
     */
    private ArrayList<String> selectChannelIds = new ArrayList<>(3);

    /**
     * Bound to the looper of the thread that constructs the adapter, so message 0 always runs
     * notifyDataSetChanged there. Both the background load and the click handler refresh the list
     * through it.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyDataSetChanged();
            }
        }
    };

    public ChannelAdapter(Context context) {

    }

    /**
     * Returns the adapter's own list rather than a new one, so callers see the current needAdd
     * flags.
     */
    public ArrayList<BizChannel> getChannels() {
        return channels;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = new OkHttpClient();

                    JSONObject jsonObject = new JSONObject();
                    RequestBody body = RequestBody.create(jsonObject.toString(), Constant.JSON);
                    Request request = new Request.Builder().url("https://api.example/api/channels/all")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonParser parser = new JsonParser();  //创建JSON解析器
                        JsonObject jsonRet = parser.parse(result).getAsJsonObject();
                        // A successful response without a "data" member leaves the current list as
                        // it is.
                        if (jsonRet.has("data")) {
                            Gson gson = GsonUtil.gson();
                            Type listType = new TypeToken<List<BizChannel>>() {
                            }.getType();
                            ArrayList<BizChannel> data = gson.fromJson(jsonRet.get("data"), listType);
                            // Replaced on the handler's looper, where the RecyclerView reads it.
                            handler.post(() -> channels = data);
                            // Queued after the post above on the same looper, so the refresh runs
                            // only once the new list is in place.
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        // A non-2xx reply is closed and the list stays unchanged.
                        response.close();
                    }
                } catch (Exception e) {
                    // Network, parsing and cast failures all end here with the generic
                    // request_error toast.
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                }
            }
        }).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_channel_item, parent, false);
        ContentViewHolder holder = new ContentViewHolder(viewItem);

        //设置点击事件
        holder.cbNeedAdd.setOnClickListener(view -> {
            // The position is read at click time rather than captured at creation, because the
            // holder is recycled for other rows.
            updateChannel(holder.getAdapterPosition());
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContentViewHolder viewHolder = (ContentViewHolder) holder;
        BizChannel channel = channels.get(position);
        if (channel != null) {
            String id = String.valueOf(channels.get(position).getId());
            // With three channels already selected, every other row's checkbox stops responding
            // and shows the disabled background. Rows already selected stay clickable so they can
            // be unticked. For example, with ids 4, 7 and 9 selected, row 7 is clickable and the
            // row for id 5 is not.
            if (selectChannelIds.size() >= 3 && !selectChannelIds.contains(id)) {
                viewHolder.cbNeedAdd.setClickable(false);
                viewHolder.cbNeedAdd.setBackgroundResource(R.drawable.bg_checkbox_disabled);
            } else {
                viewHolder.cbNeedAdd.setClickable(true);
                viewHolder.cbNeedAdd.setBackgroundResource(R.drawable.bg_checkbox);
            }

            // The checked state comes from the model flag, so a recycled holder does not keep a
            // previous row's state.
            viewHolder.cbNeedAdd.setChecked(channel.needAdd);
            viewHolder.tvChannelName.setText(channels.get(position).getName());
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Toggles needAdd for the row at pos and mirrors the change in selectChannelIds. It then asks
     * the handler to redraw, which also re-applies the three-item cap to every row.
     */
    public void updateChannel(int pos) {

        boolean needAdd = !channels.get(pos).needAdd;
        String id = String.valueOf(channels.get(pos).getId());
        if (needAdd) {
            if (!selectChannelIds.contains(id))
                selectChannelIds.add(id);
        } else {
            if (selectChannelIds.contains(id))
                selectChannelIds.remove(id);
        }
        channels.get(pos).needAdd = needAdd;
        handler.sendEmptyMessage(0);
    }

    static class ContentViewHolder extends RecyclerView.ViewHolder {

        CheckBox cbNeedAdd;
        TextView tvChannelName;

        public ContentViewHolder(View itemView) {
            super(itemView);
            cbNeedAdd = itemView.findViewById(R.id.cb_need_add);
            tvChannelName = itemView.findViewById(R.id.tv_channel_name);

        }
    }


}
