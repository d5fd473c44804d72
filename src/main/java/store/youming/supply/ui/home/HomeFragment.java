/*
 * Shows the home screen: three filter labels (region, channel, business type), a share button, a
 * new-message button, a reload button, an optional banner and a list filled by MessageAdapter.
 * Filter names come from lists stored in Hawk. Picking a name stores its position here, copies it
 * into the adapter and reloads the list from the first page. The adapter reports a failed load by
 * sending message 1 to this fragment's handler, which reveals the reload button. handleBroadcast
 * repeats the filter setup and load when a user-status broadcast arrives, and a banner is
 * requested on each resume for unpaid users and placed through the BannerADListener callbacks.
 */
package store.youming.supply.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import java.util.List;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.Region;
import store.youming.supply.beans.User;
import store.youming.supply.ui.BaseFragment;

public class HomeFragment extends BaseFragment implements BannerADListener {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Kept for the fragment's lifetime so the views, handler and adapter are built only on the
     * first onCreateView call.
     */
    View rootView;
    TextView btnRegion;
    TextView btnChannel;
    TextView btnType;
    Button btnShare;
    Button btnReload;
    ViewGroup bannerContainer;
    /**
     * Receives message 1 from the adapter when a load fails.
     */
    Handler handler;
    /**
     * Positions in regionArray, channelArray and typeArray. They start at 0, the first entry, and
     * are mirrored into the adapter through its setters.
     */
    private int regionIndex = 0;
    private int channelIndex = 0;
    private int typeIndex = 0;

    IBannerAD bannerAD;
    MessageAdapter adapter;
    /**
     * channelArray is rebuilt on every initSearchButtons call; regionArray and typeArray are built
     * once, while still null.
     */
    String[] channelArray;
    String[] regionArray;
    String[] typeArray;
    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls skip this block and hand back the same view, so filters and list contents
        // survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            btnRegion = rootView.findViewById(R.id.btn_region);
            btnChannel = rootView.findViewById(R.id.btn_channel);
            btnType = rootView.findViewById(R.id.btn_type);
            btnShare = rootView.findViewById(R.id.btn_share);
            btnShare.setOnClickListener(v -> shareToWechat(v));

            rootView.findViewById(R.id.btn_new_message).setOnClickListener(v -> gotoNewMessage(v));
            btnReload = rootView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(v -> reload());
            bannerContainer = rootView.findViewById(R.id.banner_container);

            // Bound to the current thread's looper; onCreateView runs on the main thread, so
            // showReload touches the button on the UI thread.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        showReload();
                    }
                }
            };
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter gets this handler so it can report failures back here.
            adapter = new MessageAdapter(getContext(), handler);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(adapter.getOnScrollListener());
            // For a temporary user the filters stay unset and nothing loads until the user-status
            // broadcast is handled.
            if (MyApplication.getInstance().isNotTempUser()) {
                initSearchButtons();
                adapter.load();
            }
        }
       // The cached view may still be attached to an earlier container, and a view that already
       // has a parent cannot be added to another one.
       ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        User ymUser = Hawk.get("YM_USER");
        // Banners are only requested for users MyApplication reports as unpaid.
        if (MyApplication.getInstance().isUnpayUser(ymUser)) {
            // The banner object is created once and reused; loadBanner runs again on every resume.
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            // getBannerAD may return null, in which case no banner is shown.
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs even when no banner was ever created, so bannerAD can be null here.
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Acts only while the fragment is attached and only for the user-status action.
        if (isAdded() && "INTENT_ACTION_YM_USER_STATUS".equals(action)) {
            if (MyApplication.getInstance().isNotTempUser()) {
                Log.v(TAG, "----------------handleBroadcast---------------");
                // Same setup as in onCreateView; the adapter's load restarts from page 1 with the
                // current indexes.
                initSearchButtons();
                adapter.load();

            }
        }
    }

    /**
     * Triggered through handler message 1; nothing in this class hides the button again.
     */
    private void showReload() {
        Log.d(TAG, "------------------------showReload--------------------");
        if (btnReload != null) {
            btnReload.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Does not call the adapter directly; it refetches user info, and the list reloads only if
     * that leads to the status broadcast handled above.
     */
    private void reload() {
        MyApplication.getInstance().loadYmUserInfo();
    }

    /**
     * May run several times (creation and each status broadcast); each run resets the share label,
     * refreshes filter labels and replaces the click listeners.
     */
    private void initSearchButtons() {
        User user = Hawk.get("YM_USER");
        // A missing or anonymous user gets the plain share text; other users get the
        // share-for-money text.
        if (user == null || user.isAnonymous()) {
            btnShare.setText(R.string.btn_share);
        } else{
            btnShare.setText(R.string.share_money);
        }
        // Region names are read only on the first run, so a later change to the stored regions is
        // not picked up and regionIndex keeps its earlier value.
        if (regionArray == null && Hawk.contains("regions")) {
            List<Region> regions = Hawk.get("regions");
            if (regions != null) {
                regionArray = new String[regions.size()];
                for (int i = 0; i < regions.size(); i++) {
                    regionArray[i] = regions.get(i).getName();
                }
                if (regionArray.length > 0) {
                    // The label is underlined through HTML to look like a link.
                    btnRegion.setText(Html.fromHtml("<u>" + regionArray[regionIndex] + "</u>"));
                }
            }
        }
        btnRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionDialog();
            }
        });
        // 频道
        if (Hawk.contains("channels")) {
            // Unlike regions and types, channel names are re-read from Hawk on every run.
            List<BizChannel> channels = Hawk.get("channels");
            if (channels != null) {
                channelArray = new String[channels.size()];
                for (int i = 0; i < channels.size(); i++) {
                    channelArray[i] = channels.get(i).getName();
                }
                // The rebuilt list may be shorter than the one the channel was picked from.
                if (channelIndex >= channelArray.length) {
                    // Example: channel 4 was chosen and the list now has 3 names, so the index
                    // falls back to 0 and the adapter is given the same value.
                    channelIndex = 0;
                    adapter.setChannelIndex(channelIndex);
                }
                if (channelArray.length > 0) {
                    btnChannel.setText(Html.fromHtml("<u>" + channelArray[channelIndex] + "</u>"));
                }
            }
        }
        btnChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog();
            }
        });
        // 业务类型
        if (typeArray == null && Hawk.contains("types")) {
            // Type names are read only on the first run, like region names.
            List<String> types = Hawk.get("types");
            if (types != null) {
                typeArray = new String[types.size()];
                for (int i = 0; i < types.size(); i++) {
                    typeArray[i] = types.get(i);
                }
                if (typeArray.length > 0) {
                    btnType.setText(Html.fromHtml("<u>" + typeArray[typeIndex] + "</u>"));
                }
            }
        }
        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });
    }
    private void showRegionDialog() {
        // An empty or missing region list means the click does nothing.
        if (regionArray != null && regionArray.length > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("选择一个地区");
            //    指定下拉列表的显示数据
            //    设置一个下拉的列表选择项
            builder.setItems(regionArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing entry which updates the label, the stored index and the adapter's
                    // index, then reloads from page 1.
                    btnRegion.setText(Html.fromHtml("<u>" + regionArray[which] + "</u>"));
                    regionIndex = which;
                    // Must be set before load, because loadByTerm reads the adapter's index when
                    // it builds the request.
                    adapter.setRegionIndex(regionIndex);
                    adapter.load();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showChannelDialog() {
        // Same flow as the region dialog, for channels.
        if (channelArray != null && channelArray.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("选择一个频道");
            //    指定下拉列表的显示数据
            //    设置一个下拉的列表选择项
            builder.setItems(channelArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    btnChannel.setText(Html.fromHtml("<u>" + channelArray[which] + "</u>"));
                    channelIndex = which;
                    adapter.setChannelIndex(channelIndex);
                    adapter.load();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showTypeDialog() {
        // Only null is checked here, so an empty type list still opens a dialog with no entries.
        if (typeArray != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("选择一个业务类别");
            //    指定下拉列表的显示数据
            //    设置一个下拉的列表选择项
            builder.setItems(typeArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same flow as the other dialogs; the adapter sends this index as it is rather
                    // than an id.
                    btnType.setText(Html.fromHtml("<u>" + typeArray[which] + "</u>"));
                    typeIndex = which;
                    adapter.setTypeIndex(typeIndex);
                    adapter.load();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void shareToWechat(View view) {
       MyApplication.getInstance().shareToWechat();
    }
    private void gotoNewMessage(View view) {
        // The NavController is found from the clicked view, which lies inside this fragment's
        // navigation host.
        NavController controller = Navigation.findNavController(view);
        controller.navigate(R.id.action_home_to_new_message);
    }

    @Override
    public void onBannerReady(View bannerView) {
        Log.v(TAG, "-----------onBannerReady----------");
        // A null view is ignored and the current banner stays.
        if (bannerView != null) {
            // Clearing first keeps at most one banner in the container.
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
        }
    }

    @Override
    public void onBannerADClose() {
        // Closing the banner leaves the container empty.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String error) {
        // On an error the container is emptied; the error text is not shown.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
