/*
 * Runs the app's launch screen, which shows a splash ad before opening MainActivity. If isEmulator
 * flags the device, a blocking dialog lets the user only close the activity. Otherwise the user
 * must accept the privacy terms, which are saved with Hawk, and on Android 6.0+ missing runtime
 * permissions are requested once. Then startSplashAD sets up analytics and the ad SDKs and asks
 * one network for an ad, based on the current channel. When a network is not initialized or fails,
 * the next one is tried: SplashAD goes to KS, KS to Sigmob, Sigmob to Oneway, and Oneway to the
 * Baidu step, which opens MainActivity; the canJump flag, shared with the lifecycle callbacks,
 * controls when the SplashAD and Sigmob close callbacks may leave.
 */
package store.youming.supply;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.orhanobut.hawk.Hawk;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.ads.splash.SplashADZoomOutListener;
import com.qq.e.comm.util.AdError;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.Splash.WindSplashADListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.sigmob.windad.WindAdError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;

import mobi.oneway.export.Ad.OWSplashAd;
import mobi.oneway.export.AdListener.OWSplashAdListener;
import mobi.oneway.export.enums.OnewaySdkError;

import store.youming.supply.ad.BaseADAgent;
import store.youming.supply.ui.views.ViewUtils;
import store.youming.supply.utils.SplashZoomOutManager;

/**
 * 开屏
 */
public class SplashActivity extends AppCompatActivity implements SplashADZoomOutListener, WindSplashADListener {

    private static final String TAG = "SplashActivity";
    private static final String AD_POS_ID = "YOUR_GDT_SPLASH_POS_ID";
    /**
     * Handshake flag between next(), onPause and onResume. A close callback that arrives while the
     * activity is in the background only sets it, and the jump happens on the next onResume.
     */
    public boolean canJump = false;
    private SplashAD unionSplashAD;
    private ViewGroup container;
    private boolean isFullScreen = true;//是否全屏（SplashAD ：fetchFullScreenAndShowIn），默认半屏
    private Integer fetchDelay;//SplashAD开屏拉取延时时间（ms）
    /**
     * Minimum time in ms that the splash stays up after a failed SplashAD fetch before onNoAD
     * falls back to KS.
     */
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * Time the SplashAD fetch started, in epoch ms. onNoAD subtracts it from the current time to
     * find how long the splash has already been shown.
     */
    private long fetchSplashADTime = 0;
    /**
     * Runs the delayed KS fallback on the UI thread. onDestroy clears its queue, so the fallback
     * never runs after the activity is gone.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView splashHolder;
    /**
     * Set by onZoomOut. next() reads it to decide whether to hand the zoom-out ad to
     * SplashZoomOutManager.
     */
    private boolean isZoomOut = false;
    /**
     * Given to the SplashAD SDK through isSupportZoomOut(). It is read from the launching intent
     * and defaults to false there.
     */
    private boolean isSupportZoomOut = true;
    /**
     * When true, the zoom-out is handed to the next screen through next(); when false, it is
     * animated inside this activity's own content view.
     */
    private boolean isZoomOutInAnother = false;
    /**
     * View returned by startZoomOut. onADDismissed removes it from its parent before leaving.
     */
    private ViewGroup zoomOutView;
    /**
     * Kept as a field so the Oneway listener can show it when ready and onDestroy can release it.
     */
    private OWSplashAd owSplashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On a device flagged as an emulator, no ad or consent flow starts. The dialog cannot be
        // cancelled, so its only way out is exitApp.
        if (isEmulator()) {
            new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(R.string.system_check_error)
                    .setMessage(R.string.system_check_error_content)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        exitApp();
                    }).setCancelable(false).create().show();
        } else {
            // 开屏容器
            container = this.findViewById(R.id.splash_container);
            Intent intent = getIntent();
            splashHolder = findViewById(R.id.splash_holder);
            // Each missing extra yields false, so isFullScreen ends up false unless the caller
            // passes true, even though the field starts as true.
            isSupportZoomOut = intent.getBooleanExtra("support_zoom_out", false);
            isZoomOutInAnother = intent.getBooleanExtra("zoom_out_in_another", false);
            isFullScreen = intent.getBooleanExtra("is_full_screen", false);
            // Null when the extra is absent; getSplashAd then passes 0.
            fetchDelay = (Integer) intent.getSerializableExtra("fetch_delay");

            // No SDK is set up until consent is stored. showAd is reached either here or from
            // accceptPrivacy.
            if (!isAcceptPrivacy()) {
                showAgreementPrivacyDialog();
            } else {
                showAd();
            }

        }
    }

    /**
     * Below Android 6.0, permissions are granted at install time, so the ad is fetched at once.
     */
    private void showAd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            // 如果是6.0以下，直接拉取开屏
            startSplashAD();
        }
    }

    /**
     * android 6.0 以上需要动态申请权限
     */
    private void checkAndRequestPermission() {
        // Collects only the permissions not yet granted, so the system dialog asks for just those.
        List<String> lacksPermissions = new ArrayList<>();
        // 权限没有授权
        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            lacksPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            lacksPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            lacksPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            lacksPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            lacksPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 权限都已经有了，那么直接调用sdk
        if (lacksPermissions.size() == 0) {
            startSplashAD();
        } else {
            // 只请求一次权限，之后直接拉取开屏
            boolean hasGrantedPressions = Hawk.get("HAS_GRANTED_PERMISSONS", false);
            Log.i(TAG, "hasGrantedPressions: "+hasGrantedPressions);
            if (!hasGrantedPressions) {
                String[] requestPermissions = new String[lacksPermissions.size()];
                lacksPermissions.toArray(requestPermissions);
                // The request code 1024 must match the check in onRequestPermissionsResult, or the
                // result falls into the settings branch.
                requestPermissions(requestPermissions, 1024);
                Hawk.put("HAS_GRANTED_PERMISSONS", true);
            } else {
                startSplashAD();
            }
        }
    }

    /**
     * 判断是否获取了所有权限
     *
     * @param grantResults
     * @return
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // Only PERMISSION_DENIED fails the check. An empty results array runs no loop iterations
        // and counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both a different request code and any denial lead to the else branch, which sends the
        // user to the app settings.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            startSplashAD();
        } else {
            // 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // Opens this app's details page in system settings, then finishes, so the user must
            // relaunch after granting.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 按当前广告渠道拉取开屏广告
     */
    private void startSplashAD() {
        // 初始化友盟统计
        try {
            // A failure in the Umeng setup is logged and swallowed, so the ad flow still goes on.
            UMConfigure.init(getApplicationContext(), "YOUR_UMENG_APP_KEY", MyApplication.getInstance().getChannel(), UMConfigure.DEVICE_TYPE_PHONE, null);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        } catch (Exception e) {
            Log.e(TAG, "初始化友盟SDK出错", e);
        }
        // These calls happen only after privacy consent, because startSplashAD is reached only
        // through showAd or the permission result.
        MyApplication.getInstance().regToWx();
        MyApplication.getInstance().initAd();
        Log.d(TAG, "------------------startSplashAD: " + MyApplication.getInstance().getAdAgent().getCurrentADChannel());
        // The current channel picks the first network. Any other value, including the SplashAD
        // default, goes to fetchSplashAD.
        if (MyApplication.getInstance().getAdAgent().getCurrentADChannel() == BaseADAgent.ADChannel.KS) {
            requestKsSplashScreenAd();//快手
        } else if (MyApplication.getInstance().getAdAgent().getCurrentADChannel() == BaseADAgent.ADChannel.SIGMOB) {
            loadSigmobAD();
        } else if(MyApplication.getInstance().getAdAgent().getCurrentADChannel() == BaseADAgent.ADChannel.ONEWAY){
            fetchOnewaySplashAd();//Oneway
        } else if (MyApplication.getInstance().getAdAgent().getCurrentADChannel() == BaseADAgent.ADChannel.BAIDU) {
            fetchBaiduSplashAD();
        } else {
            Log.d(TAG, "------------------startSplashAD union--------");
            fetchSplashAD(this, container, AD_POS_ID, this);
        }
    }

    /**
     * 拉取开屏广告
     *
     * @param activity
     * @param adContainer
     * @param adPosId
     * @param adListener
     */
    private void fetchSplashAD(Activity activity, ViewGroup adContainer, String adPosId, SplashADListener adListener) {
        // If the SplashAD SDK is not initialized, the chain goes straight to KS and no fetch time
        // is recorded.
        if (MyApplication.getInstance().getAdAgent().isInitedGDT()) {
            // Must be set before the fetch starts, because onNoAD measures elapsed time from it.
            fetchSplashADTime = System.currentTimeMillis();
            unionSplashAD = getSplashAd(activity, adPosId, adListener, fetchDelay);
            if (isFullScreen) {
                unionSplashAD.fetchFullScreenAndShowIn(adContainer);// 全屏
            } else {
                unionSplashAD.fetchAndShowIn(adContainer);
            }
        } else {
            requestKsSplashScreenAd();
        }
    }

    /**
     * 获取开屏广告
     *
     * @param activity
     * @param adPosId
     * @param adListener
     * @param fetchDelay
     * @return
     */
    protected SplashAD getSplashAd(Activity activity, String adPosId,
                                   SplashADListener adListener, Integer fetchDelay) {
        // A null delay becomes 0; any other value is unboxed and passed to the SDK unchanged.
        return fetchDelay == null ? new SplashAD(activity, adPosId, adListener, 0) : new SplashAD(activity, adPosId, adListener, fetchDelay);
    }

    /**
     * 广告呈现的回调方法
     */
    @Override
    public void onADPresent() {
        Log.v(TAG, "------------------------SplashADPresent------------------");
    }

    /**
     * 广告点击的回调方法
     */
    @Override
    public void onADClicked() {
        // Falls back to an empty string when the ad carries no ext map.
        Log.v(TAG, "------------------SplashADClicked clickUrl: " +
                (this.unionSplashAD.getExt() != null ? this.unionSplashAD.getExt().get("clickUrl") : ""));
    }

    /**
     * 广告需要展示定时的回调方法
     *
     * @param millisUntilFinished 倒计时的时长
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        Log.v(TAG, "------------------SplashADTick " + millisUntilFinished + "ms");
    }

    /**
     * 广告展示成功的回调方法
     */
    @Override
    public void onADExposure() {
        Log.v(TAG, "--------------------SplashADExposure---------------------");
    }

    /**
     * 广告数据加载成功的回调方法（在渲染前）
     *
     * @param expireTimestamp 广告有效期
     */
    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.v(TAG, "SplashADFetch expireTimestamp: " + expireTimestamp +
                ", eCPMLevel = " + this.unionSplashAD.getECPMLevel() +
                ", ECPM: " + this.unionSplashAD.getECPM() +
                ", testExtraInfo:" + this.unionSplashAD.getExtraInfo().get("mp"));
    }

    /**
     * 广告关闭回调方法，移除缩放视图后跳转
     */
    @Override
    public void onADDismissed() {
        Log.v(TAG, "---------------------SplashADDismissed-------------------");
        // Removes the zoom-out view added by onZoomOut, so it does not stay over the content when
        // leaving.
        if (zoomOutView != null) {
            ViewUtils.removeFromParent(zoomOutView);
        }
        next();
    }

    /**
     * 广告加载失败出错的回调方法，至少等待minSplashTimeWhenNoAD后改拉快手广告
     *
     * @param adError 失败原因
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG, String.format(
                "LoadSplashADFail, eCode=%d, errorMsg=%s",
                adError.getErrorCode(),
                adError.getErrorMsg()));
        // For example, a failure 500 ms after the fetch gives a delay of 2000 − 500 = 1500 ms,
        // while a failure after 2500 ms gives 0. So the splash always lasts at least
        // minSplashTimeWhenNoAD before KS is tried.
        long alreadyDelaySplashTime = System.currentTimeMillis() - fetchSplashADTime;
        long delay = alreadyDelaySplashTime > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - alreadyDelaySplashTime;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestKsSplashScreenAd();
            }
        }, delay);
    }

    /**
     * 设置一个变量来控制当前开屏页面是否可以跳转，当开屏广告为普链类广告时，点击会打开一个广告落地页，此时开发者还不能打开自己的App主页。当从广告落地页返回以后，
     * 才可以跳转到开发者自己的App主页；当开屏广告是App类广告时只会下载App。
     */
    private void next() {
        // The first call while canJump is false only arms the flag; the activity then leaves on
        // the next call or on onResume. Used by the SplashAD and Sigmob close callbacks.
        if (canJump) {
            this.startActivity(new Intent(this, MainActivity.class));
            // Only for a zoom-out handed to another screen: the ad's bitmap covers the holder
            // image, and SplashZoomOutManager gets the ad, its view and the decor view to continue
            // the animation.
            if (isZoomOut && isZoomOutInAnother) {
                Bitmap bitmap = unionSplashAD.getZoomOutBitmap();
                if (bitmap != null) {
                    splashHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    splashHolder.setImageBitmap(bitmap);
                }
                SplashZoomOutManager.getInstance().setSplashInfo(unionSplashAD, container.getChildAt(0),
                        getWindow().getDecorView());

                // RESULT_OK is set only when the zoom-out goes on elsewhere; otherwise no result
                // is set.
                setResult(RESULT_OK);
            }
            this.finish();
        } else {
            canJump = true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on leaving the foreground, for example when an ad click opens a landing page, so
        // a close callback in the meantime only re-arms the flag.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a close callback re-armed the flag while in the background, the jump happens now.
        // Otherwise the flag is set, so a later close callback jumps at once.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed KS request posted by onNoAD.
        handler.removeCallbacksAndMessages(null);
        if (owSplashAd != null) owSplashAd.destory();
    }

    /**
     * 开屏页禁止返回键和Home键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onZoomOut() {
        // Must be set before next() runs, because next() checks it to pass the zoom-out to
        // SplashZoomOutManager.
        isZoomOut = true;
        Log.v(TAG, "-------------------onZoomOut---------------------");
        // When the zoom-out goes on in another screen, leave through next(), which may only arm
        // canJump if the activity is not in the foreground.
        if (isZoomOutInAnother) {
            next();
        } else {
            SplashZoomOutManager zoomOutManager = SplashZoomOutManager.getInstance();
            ViewGroup rootView = findViewById(android.R.id.content);

            // The ad view is the first child of container. The content root serves as both the
            // zoom-out's parent and its target area.
            zoomOutView = zoomOutManager.startZoomOut(  container.getChildAt(0), rootView, rootView,
                    new SplashZoomOutManager.AnimationCallBack() {

                        @Override
                        public void animationStart(int animationTime) {
                            Log.d(TAG, "---------------animationStart:" + animationTime + "-----------------");
                        }

                        @Override
                        public void animationEnd() {
                            Log.d(TAG, "--------------animationEnd-------------");
                            // Tells the SDK that the local zoom-out animation has ended.
                            unionSplashAD.zoomOutAnimationFinish();
                        }
                    });
            // Hides the splash layout so only the shrunken ad stays visible.
            findViewById(R.id.splash_main).setVisibility(View.GONE);
        }
    }

    @Override
    public void onZoomOutPlayFinish() {
        Log.v(TAG, "-------------------onZoomOutPlayFinish-------------------");
    }

    @Override
    public boolean isSupportZoomOut() {
        Log.v(TAG, "-------------------isSupportZoomOut: " + isSupportZoomOut + "-------------------");
        // Value read from the intent in onCreate; queried by the SplashAD SDK.
        return isSupportZoomOut;
    }


    /**
     * 拉取Sigmob开屏广告，Sigmob未初始化时改拉Oneway广告
     */
    private void loadSigmobAD() {
        Log.v(TAG, "-----------------------loadSigmobAD-------------------");
        // Sigmob not initialized falls through to Oneway without a request.
        if (MyApplication.getInstance().getAdAgent().isIniteDSigmob()) {
            WindSplashAdRequest adRequest = new WindSplashAdRequest("YOUR_SIGMOB_PLACEMENT_ID",null, null);
            // Ad hiding is left to the app, which leaves through next() in onSplashClosed.
            adRequest.setDisableAutoHideAd(true);
            adRequest.setFetchDelay(5);  //单位S
            WindSplashAD windSplashAD = new WindSplashAD(this, adRequest, this);
            // The SDK shows the ad itself.
            windSplashAD.loadAdAndShow(null);
        } else {
            fetchOnewaySplashAd();
        }

    }

    // 开屏展示成功回调
    @Override
    public void onSplashAdSuccessPresent() {
        Log.v(TAG, "-----------------onSplashAdSuccessPresent-----------------------");
    }

    // 开屏广告成功加载回调
    @Override
    public void onSplashAdSuccessLoad() {
        Log.v(TAG, "-----------------onSplashAdSuccessLoad-----------------------");
    }

    // 开屏广告加载失败
    @Override
    public void onSplashAdFailToLoad(WindAdError windAdError, String placementId) {
        Log.v(TAG, "-----------------onSplashAdFailToLoad:" + windAdError.getMessage());
        // A failed Sigmob load moves the chain on to Oneway.
        fetchOnewaySplashAd();
    }

    // 开屏广告点击回调
    @Override
    public void onSplashAdClicked() {
        Log.v(TAG, "-----------------onSplashAdClicked-----------------------");
    }

    // 开屏广告关闭回调
    @Override
    public void onSplashClosed() {
        Log.v(TAG, "-----------------onSplashClosed-----------------------");
        // Leaves through the same canJump handshake as the SplashAD dismiss.
        next();
    }
//-----------------------快手---------------------------------------------
/**
 * 拉取快手开屏广告，快手SDK未初始化或加载失败时改拉Sigmob广告
 */
public void requestKsSplashScreenAd() {
    // KS not initialized falls through to Sigmob.
    if (MyApplication.getInstance().getAdAgent().isInitedKsAdSDK()) {
        // Placement id for the KS splash; the mini window after the ad is turned off.
        KsScene scene = new KsScene.Builder(7947000001L)
                .needShowMiniWindow(false)
                .build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String msg) {
                //加载异常回调
                Log.v(TAG, "------------ks开屏广告请求失败" + code + msg);
                // A load error in KS moves the chain on to Sigmob.
                loadSigmobAD();
            }

            @Override
            public void onRequestResult(int adNumber) {
                //广告填充回调
                Log.v(TAG, "------------ks开屏广告广告填充" + adNumber);
            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                // Only a loaded ad is shown; onRequestResult just logs the fill count.
                addKsAdView(ksSplashScreenAd);
            }
        });
    } else {
        loadSigmobAD();
    }
}

    /**
     * 将开屏广告视图放入container中展示给用户
     *
     * @param ksSplashScreenAd
     */
    private void addKsAdView(KsSplashScreenAd ksSplashScreenAd) {
        // Builds the KS ad view; its listener decides where to go when the ad ends, fails or is
        // skipped.
        View view = ksSplashScreenAd.getView(this, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdClicked() {
                Log.v(TAG, "------------ks开屏广告点击");
            }

            @Override
            public void onAdShowError(int code, String extra) {
                Log.v(TAG, "------------ks开屏广告显示错误 " + code + " extra " + extra);
                // A show error after a successful load also falls back to Sigmob.
                loadSigmobAD();
            }

            @Override
            public void onAdShowEnd() {
                Log.v(TAG, "------------ks开屏广告显示结束");
                // KS leaves directly through jumpMainActivity, not through the canJump handshake
                // in next().
                jumpMainActivity();
            }

            @Override
            public void onAdShowStart() {
                Log.v(TAG, "------------ks开屏广告显示开始");
            }

            @Override
            public void onSkippedAd() {
                Log.v(TAG, "------------ks用户跳过开屏广告");
                jumpMainActivity();
            }


            @Override
            public void onDownloadTipsDialogShow() {
                Log.v(TAG, "------------ks开屏广告显示下载合规弹窗");
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
                Log.v(TAG, "------------ks开屏广告关闭下载合规弹窗");
            }

            @Override
            public void onDownloadTipsDialogCancel() {
                Log.v(TAG, "------------ks开屏广告取消下载合规弹窗");
            }
        });

        // The load callback can arrive after the activity has finished, so the view is attached
        // only while it is still alive. Any earlier view is removed, and the ad fills the
        // container.
        if (!isFinishing()) {
            container.removeAllViews();
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(view);
        }
    }

    /**
     * 拉oneway开屏广告
     */
    private void fetchOnewaySplashAd() {
        // Oneway is the last ad network: if it is not initialized, MainActivity opens at once.
        // Otherwise the ad is stored in owSplashAd before loading, so onAdReady can show it in
        // container, an error goes to the Baidu step and the end opens MainActivity.
        if (!MyApplication.getInstance().getAdAgent().isInitedOnewaySDK()) {
            jumpMainActivity();
            return;
        }
        // Oneway 开屏广告回调
        OWSplashAdListener owSplashAdListener = new OWSplashAdListener() {
            @Override
            public void onAdReady() {
                Log.v(TAG, "----------------oneway onAdReady------------");
                // Guards the field that holds the ad, which is assigned before loadSplashAd is
                // called.
                if (owSplashAd != null) {
                    owSplashAd.showSplashAd(container);
                }
            }

            @Override
            public void onAdShow() {
                Log.v(TAG, "----------------oneway onAdShow------------");
                // 广告视图展示时回调
            }

            @Override
            public void onAdError(OnewaySdkError error, String message) {
                // Logged at error level before the chain moves on to the Baidu step.
                Log.e(TAG, "----------------oneway onAdError, " + error + ": " + message);
                // error: 错误类型
                // message: 错误信息
                fetchBaiduSplashAD();
            }

            @Override
            public void onAdFinish() {
                Log.v(TAG, "----------------oneway onAdFinish------------");
                // 广告完成，跳转主页
                jumpMainActivity();
            }

            @Override
            public void onAdClick() {
                Log.v(TAG, "----------------oneway onAdClick------------");
                // 广告点击回调
            }
        };
        // 开屏广告
        owSplashAd = new OWSplashAd(this, "YOUR_ONEWAY_PLACEMENT_ID", owSplashAdListener);
        // 加载开屏
        owSplashAd.loadSplashAd();
    }

    private void fetchBaiduSplashAD() {
        // No Baidu SDK is integrated, so the chain ends here and the main screen opens with no ad.
        jumpMainActivity();
    }

    /**
     * Shared exit for KS, Oneway and the chain's end. It opens MainActivity and finishes without
     * checking canJump.
     */
    private void jumpMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    /**
     * 手机硬件特征检测
     *
     * @return true 虚拟机器
     */
    private boolean isEmulator() {
        // True if any single check matches: a generic or vbox fingerprint, test-keys, a known SDK
        // or Emulator model, the Genymotion maker, a generic brand and device together, or the
        // google_sdk product.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * 判断APP是否同意用户协议
     *
     * @return true代表同意，false代表不同意
     */
    private boolean isAcceptPrivacy() {
        // Defaults to false when the key was never stored, so a first launch shows the dialog.
        return Hawk.get("ACCEPT_PRIVACY", false);
    }


    /**
     * 显示隐私政策弹窗协议
     */
    private void showAgreementPrivacyDialog() {
        // The dialog cannot be cancelled, so back or outside taps cannot skip consent; only the
        // buttons can close it.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.fragment_agreement_privacy, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
        view.findViewById(R.id.btn_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, AgreementActivity.class));
            }
        });
        view.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, PrivacyActivity.class));
            }
        });
        view.findViewById(R.id.btn_unagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes this dialog and shows the second, stronger prompt.
                dialog.dismiss();
                showPrivacySecond();
            }
        });
        view.findViewById(R.id.btn_agree_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing dismisses the dialog and goes on to showAd.
                accceptPrivacy(dialog);
            }
        });
    }

    /**
     * 同意隐私政策，允许程序使用
     *
     * @param dialog 弹窗
     */
    private void accceptPrivacy(DialogInterface dialog) {
        // Saved before moving on, so later launches skip the dialog.
        Hawk.put("ACCEPT_PRIVACY", true);
        dialog.dismiss();
        showAd();
    }

    /**
     * 不同意隐私政策 进行第二次提升
     */
    private void showPrivacySecond() {

        // Second prompt, also not cancellable; the user can only exit or agree.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.fragment_agreement_privacy_second, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
        view.findViewById(R.id.btn_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, AgreementActivity.class));
            }
        });
        view.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, PrivacyActivity.class));
            }
        });
        view.findViewById(R.id.btn_exit_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit goes through exitApp, which only finishes this activity.
                exitApp();
            }
        });
        view.findViewById(R.id.btn_agree_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accceptPrivacy(dialog);
            }
        });

    }

    /**
     * Only finishes this activity; no other app state is touched.
     */
    private void exitApp() {
        finish();
    }

}
