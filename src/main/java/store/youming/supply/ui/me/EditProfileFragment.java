/*
 * Edits the user's nickname, region and up to three business channels, then posts them to the
 * profile endpoint. Region names come from a Hawk cache or, when that is absent, from a background
 * fetch that also fills the cache. The index picked in the dialog is later used to look up the
 * region id in that same cached list. Channels are picked on a separate screen that hands them
 * back through the "select_channels" Hawk key, which is read each time this view is attached.
 * Saving validates the form, asks for confirmation and sends the request on a worker thread; on
 * success the handler clears the key, refreshes the user and navigates home.
 */
package store.youming.supply.ui.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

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

import org.json.JSONArray;
import org.json.JSONObject;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ad.BannerADListener;
import store.youming.supply.ad.IBannerAD;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.Region;
import store.youming.supply.beans.User;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.GsonUtil;
import store.youming.supply.utils.StringUtil;
import store.youming.supply.utils.ToastUtil;

public class EditProfileFragment extends LoadingFragment implements BannerADListener {

    String TAG = EditProfileFragment.class.getSimpleName();
    /**
     * Inflated once and reused. The setup inside the null check, including clearing the channel
     * key, happens only on first creation.
     */
    View rootView;
    EditText etNickName;
    TextView btnRegion;
    TextView tvChannels;
    TextView btnChannel;
    IBannerAD bannerAD;
    ViewGroup bannerContainer;
    TextView tvError;
    /**
     * Created on the thread running onCreateView. Message 0, sent from the save thread, runs
     * afterSaveProfile there.
     */
    Handler handler;

    /**
     * Holds whatever onViewCreated read from Hawk, so it is null until the channel screen has
     * stored a choice.
     */
    ArrayList<BizChannel> selectChannels;

    /**
     * 用户选择的地区索引
     */
    private int regionIndex = -1;

    /**
     * 地区列表
     */
    String[] regionArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_edit_profile, container, false);
            etNickName = rootView.findViewById(R.id.et_nick_name);
            btnRegion = rootView.findViewById(R.id.btn_region);
            btnRegion.setOnClickListener(view -> showRegionDialog());

            tvChannels = rootView.findViewById(R.id.tv_channels);
            btnChannel = rootView.findViewById(R.id.btn_channel);
            btnChannel.setOnClickListener(this::gotoSelectChannel);

            bannerContainer = rootView.findViewById(R.id.banner_container);
            tvError = rootView.findViewById(R.id.tv_error);

            //提交
            rootView.findViewById(R.id.btn_submit).setOnClickListener(view -> save());

            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        afterSaveProfile();
                    }
                }
            };

            //获取地区信息
            if (regionArray == null) {
                // With cached regions, the names are copied in list order, so regionArray[i] names
                // regions.get(i). Otherwise loadRegions fills both the cache and the array later,
                // and the region dialog shows nothing until it has.
                if (Hawk.contains("regions")) {
                    List<Region> regions = Hawk.get("regions");
                    if (regions != null) {
                        regionArray = new String[regions.size()];
                        for (int i = 0; i < regions.size(); i++) {
                            regionArray[i] = regions.get(i).getName();
                        }
                    }
                } else {
                    loadRegions();
                }
            }

            //选择的渠道清空
            Hawk.delete("select_channels");
            // Replaced again in onViewCreated by the Hawk value, which is null right after the
            // delete above.
            selectChannels = new ArrayList<>(3);
        }

        //防止view重复添加
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //获取广告
        var user = (User) Hawk.get("YM_USER");
        // Same ad rule as elsewhere: only unpaid users get a banner, the ad object is made once,
        // and each attach issues a new load.
        if (MyApplication.getInstance().isUnpayUser(user)) {
            if (bannerAD == null) {
                bannerAD = MyApplication.getInstance().getAdAgent().getBannerAD(requireActivity(), this);
            }
            if (bannerAD != null) {
                bannerAD.loadBanner();
            }
        }

        //设置选择渠道
        ArrayList<BizChannel> channels = Hawk.get("select_channels");
        // Overwrites the list on each attach. After a save on the channel screen this is the newly
        // stored choice, otherwise null; a null or empty value leaves the label text unchanged.
        selectChannels = channels;
        if (channels != null && !channels.isEmpty()) {
            // Each name gets a leading space, so channels A and B give " A B".
            String names = "";
            for (BizChannel channel : channels) {
                names += " " + channel.getName();
            }
            tvChannels.setText(names);
        }
    }

    /**
     * Releases the banner through the ad agent; bannerAD is still null here when the user never
     * qualified for an ad.
     */
    @Override
    public void onDestroy() {
        //销毁广告
        MyApplication.getInstance().getAdAgent().destoryBanner(bannerAD);
        super.onDestroy();
    }

    /**
     * Fetches regions with an empty JSON body on its own thread. The result is cached under
     * "regions" and turned into regionArray, which showRegionDialog later reads.
     */
    public void loadRegions() {
        Log.v(TAG, "---------------------loadRegions----------------");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = new OkHttpClient();

                    RequestBody body = RequestBody.create("", Constant.JSON);
                    Request request = new Request.Builder().url("https://api.example/api/regions/all")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonParser parser = new JsonParser();  //创建JSON解析器
                        JsonObject jsonRet = parser.parse(result).getAsJsonObject();
                        try {
                            if (jsonRet.has("data")) {
                                //解析返回的地区列表，在最前面加上“全国”后缓存
                                Gson gson = GsonUtil.gson();
                                Type listType = new TypeToken<List<Region>>() {
                                }.getType();
                                List<Region> regions = gson.fromJson(jsonRet.get("data"), listType);
                                // An entry with id -1 is placed ahead of the server regions.
                                // Dialog index 0 is therefore that entry, and the server region at
                                // position k sits at index k+1.
                                List<Region> regionList = new ArrayList<>(35);
                                Region regionWhole = new Region();
                                regionWhole.setId(-1l);
                                regionWhole.setName("全国");
                                regionList.add(regionWhole);
                                regionList.addAll(regions);
                                Hawk.put("regions", regionList);

                                regionArray = new String[regionList.size()];
                                for (int i = 0; i < regionList.size(); i++) {
                                    regionArray[i] = regionList.get(i).getName();
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures while converting "data". Failures before that
                            // point, such as a body that is not a JSON object, go to the outer
                            // catch, which shows the same toast.
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                        }
                    } else {
                        // A non-2xx reply leaves both regionArray and the region cache untouched.
                        response.close();
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                }
            }
        }).start();
    }

    /**
     * Does nothing while region names are unavailable. A pick shows the name underlined on the
     * button, via <u> tags and Html.fromHtml, and records its index for save and
     * requestSaveProfile.
     */
    private void showRegionDialog() {
        if (regionArray != null && regionArray.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("选择一个地区");
            builder.setItems(regionArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    btnRegion.setText(Html.fromHtml("<u>" + regionArray[i] + "</u>"));
                    regionIndex = i;
                    dialoginterface.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Opens the channel picker, whose save stores "select_channels" and navigates back here.
     */
    private void gotoSelectChannel(View view) {
        Navigation.findNavController(view).navigate(R.id.action_profile_to_channels);
    }

    private void save() {
        // Nicknames need at least 3 characters after StringUtil.getSafeStr; for example, "ab" is
        // rejected with the nickname hint.
        String nickName = StringUtil.getSafeStr(etNickName.getText().toString());
        if (StringUtil.isEmpty(nickName) || nickName.length() < 3) {
            tvError.setText(R.string.me_user_nick_name_least);
            return;
        }

        // regionIndex stays -1 until a region is picked, so a form without a pick stops here.
        if (regionIndex < 0 || regionIndex > regionArray.length) {
            tvError.setText(R.string.me_user_select_region_least);
            return;
        }

        // selectChannels comes only from the Hawk key read in onViewCreated, so the user must save
        // a choice on the channel screen before this check passes.
        if (selectChannels == null || selectChannels.size() == 0) {
            tvError.setText(R.string.me_user_select_channel_least);
            return;
        }

        // The request is sent only after the user confirms; cancel just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.alert)
                .setMessage(R.string.me_user_edit_profile_hint)
                .setPositiveButton(R.string.confirm, (dialog, which) -> requestSaveProfile())
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
        alertDialog.show();
    }

    /**
     * The nickname is read on the main thread before the worker starts. regionIndex and
     * selectChannels are read later, from the worker.
     */
    private void requestSaveProfile() {
        String newNickName = StringUtil.getSafeStr(etNickName.getText().toString());

        showLoadDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = new OkHttpClient();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", newNickName);

                    // Looks up the picked index in the cached region list. This matches the dialog
                    // because regionArray was built from the same list in the same order. An index
                    // outside the list leaves the region out of the body.
                    List<Region> regions = Hawk.get("regions");
                    if (regions != null && regionIndex < regions.size()) {
                        JSONObject regionJsonOjb = new JSONObject();
                        regionJsonOjb.put("id", regions.get(regionIndex).getId());
                        jsonObject.put("region", regionJsonOjb);
                    }

                    // Each channel becomes {"channel":{"id":…}}, so two picks give an array of two
                    // such objects under "channels".
                    if (selectChannels != null && !selectChannels.isEmpty()) {
                        JSONArray arrayChannel = new JSONArray();
                        for (BizChannel channel : selectChannels) {
                            JSONObject itemJson = new JSONObject();
                            JSONObject channelJson = new JSONObject();
                            channelJson.put("id", channel.getId());
                            itemJson.put("channel", channelJson);

                            arrayChannel.put(itemJson);
                        }
                        jsonObject.put("channels", arrayChannel);
                    }
                    RequestBody body = RequestBody.create(jsonObject.toString(), Constant.JSON);
                    Request request = new Request.Builder().url("https://api.example/api/user/saveProfile")
                            .addHeader("content-type", "application/json")
                            .addHeader("Authorization", Hawk.get("ymUserToken", ""))
                            .post(body)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JsonParser parser = new JsonParser();  //创建JSON解析器
                        JsonObject jsonRet = parser.parse(result).getAsJsonObject();
                        // A true "success" flag hands off to the handler. A false or missing flag
                        // shows errorMessage, when the reply has one, through tvError.post, so the
                        // text is set on the UI thread.
                        if (jsonRet.has("success")) {
                            if (jsonRet.get("success").getAsBoolean()) {
                                handler.sendEmptyMessage(0);
                            } else {
                                if (jsonRet.has("errorMessage")) {
                                    String errorMessage = jsonRet.get("errorMessage").getAsString();
                                    tvError.post(() -> tvError.setText(errorMessage));
                                }
                            }
                        } else {
                            if (jsonRet.has("errorMessage")) {
                                String errorMessage = jsonRet.get("errorMessage").getAsString();
                                tvError.post(() -> tvError.setText(errorMessage));
                            }
                        }
                    } else {
                        // A non-2xx reply is closed and sets no error text.
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
                } finally {
                    //隐藏加载框
                    hideLoadDialog();
                }
            }
        }).start();
    }

    /**
     * Runs on the handler's thread after a successful save. It clears the channel key so the next
     * edit starts empty, asks the application to reload the user, then navigates home with slide
     * animations and pops back to main_navigation inclusively.
     */
    private void afterSaveProfile() {
        //清除存储的选择的渠道
        Hawk.delete("select_channels");

        MyApplication.getInstance().loadYmUserInfo();

        Navigation.findNavController(tvError).navigate(R.id.navigation_home, null, new NavOptions.Builder()
                .setEnterAnim(R.anim.slide_right_in)
                .setExitAnim(R.anim.slide_left_out)
                .setPopEnterAnim(R.anim.slide_left_in)
                .setPopExitAnim(R.anim.slide_right_out)
                .setPopUpTo(R.id.main_navigation, true)
                .build());
    }

    @Override
    public void onBannerReady(View banner) {
        // Replaces any earlier banner rather than adding a second one.
        if (banner != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(banner);
        }
    }

    @Override
    public void onBannerADClose() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @Override
    public void onBannerError(String errmsg) {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
