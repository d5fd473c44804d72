/*
 * Drives the app's launch and advertising flows in Robolectric: the splash with its privacy,
 * emulator and permission checks, the splash ad falling back from channel to channel, banners
 * shown only to unpaid users, reward videos through the application's ad agent, WeChat sharing,
 * and the about and contact screens. Each test builds SplashActivity or MainActivity, idles the
 * main looper, and then reads what was started, shown, toasted or logged through Robolectric
 * shadows. A channel is made to fail by setting its SDK's static noFill flag. AppTest clears these
 * flags before every test, so within one test the failures add up in the order they are set.
 */
package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.kwad.sdk.api.KsAdSDK;
import com.orhanobut.hawk.Hawk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sigmob.windad.WindAds;
import com.umeng.commonsdk.UMConfigure;
import com.vivo.mobilead.manager.VivoAdManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.oneway.export.Ad.OnewaySdk;
import store.youming.supply.ad.AwardVedioADListener;
import store.youming.supply.ad.BaseADAgent;
import store.youming.supply.ad.BaseADAgent.ADChannel;
import store.youming.supply.ad.VivoAwardVedioAD;

/**
 * First launch (privacy, emulator check, permissions), the splash ad chain, banners and reward
 * videos through the ad agent, sharing to WeChat, about and contact.
 */
public class AdsTest extends AppTest {

    /**
     * Log tag the WeChat SDK writes under; wxLogs counts entries here, so registration and share
     * attempts can be observed without a WeChat app installed.
     */
    private static final String WX_TAG = "MicroMsg.SDK.WXApiImplV10";

    /**
     * Grants the permissions up front, so agreeing on the splash goes straight on to the ad with
     * no runtime request; permissionsAreRequestedOnce leaves this out to see the request.
     */
    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs create, start and resume, then every main-looper task that is due. Dialogs and
     * immediate starts are therefore visible on return, while delayed tasks wait until a test
     * idles for their time.
     */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /**
     * Pops the next started intent, so each call consumes one. It gives the class name for
     * explicit intents, the action for implicit ones such as the permission request or the
     * settings page, and null when nothing was started; a second call returning null proves only
     * one start happened.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null
                : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /** Every text shown under the view, joined. */
    private static String texts(View view) {
        // The trailing space keeps neighbouring texts apart in the joined result, so contains
        // checks cannot match across two labels.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        // A view that is neither text nor group adds nothing; an empty container yields an empty
        // string, which bannerErrorsMoveThroughEveryChannel compares against.
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** How often the WeChat SDK logged the message (it answers false without a WeChat app). */
    private static long wxLogs(String message) {
        // Returns a count rather than a flag, so tests can check how much it grows after each
        // action.
        return ShadowLog.getLogsForTag(WX_TAG).stream().filter(l -> l.msg.contains(message)).count();
    }

    /**
     * The assertion fails when the view has no click listener; idling then runs whatever the click
     * posted. Unlike AppTest.click, it looks the view up in a dialog.
     */
    private static void click(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh pass card screen pushed on the stack; returns what its banner slot shows. */
    private static String passcardBanner(MainActivity main) {
        // Navigating to the same destination again builds a new fragment, so every call starts a
        // new banner load under whatever noFill flags are set at that moment.
        nav(main).navigate(R.id.navigation_passcard);
        // The load must finish before the slot is read; read too early, the slot could be empty
        // even though the channel fills.
        settle();
        ViewGroup banner = ((Fragment) current(main)).getView().findViewById(R.id.banner_container);
        return texts(banner);
    }

    /**
     * Storage persists across the three launches in this test, so the second launch still asks (no
     * consent yet) and the third, after agreeing, asks nothing.
     */
    @Test
    public void privacyDialogLinksDeclineAgreeAndRemember() {
        grantAll();
        SplashActivity first = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        click(privacy, R.id.btn_agreement);
        // The link starts its page while the dialog stays open, which is why the next click can
        // reuse the same dialog.
        assertEquals(AgreementActivity.class.getName(), started(first));
        click(privacy, R.id.btn_privacy);
        assertEquals(PrivacyActivity.class.getName(), started(first));
        // Declining leads to the second prompt, whose exit ends the app without consent.
        click(privacy, R.id.btn_unagree);
        assertFalse(privacy.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        click(second, R.id.btn_exit_app);
        assertTrue(first.isFinishing());
        assertNull(started(first));
        // Zero log lines show the WeChat SDK was not registered while consent was missing.
        assertEquals("no WeChat registration before consent", 0, wxLogs("register app"));

        // Next launch asks again; declining and then agreeing on the second prompt goes on.
        SplashActivity again = launch();
        Dialog asked = ShadowDialog.getLatestDialog();
        // A different dialog object proves this launch built its own prompt instead of the earlier
        // one still being reported.
        assertTrue(asked != privacy && asked.isShowing());
        click(asked, R.id.btn_unagree);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agree_continue);
        assertEquals(MainActivity.class.getName(), started(again));
        assertTrue("UMeng init after consent", UMConfigure.getInitStatus());
        assertTrue("WeChat registration after consent", wxLogs("register app") > 0);

        // The consent is remembered: no dialog, straight to the splash ad and the main screen.
        Dialog last = ShadowDialog.getLatestDialog();
        SplashActivity third = launch();
        // The latest dialog is still the one from the previous launch, so this launch created
        // none.
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), started(third));
    }

    @Test
    public void permissionsAreRequestedOnce() {
        // No permissions are granted here, so agreeing leads to the runtime permission request.
        SplashActivity first = launch();
        click(ShadowDialog.getLatestDialog(), R.id.btn_agree_accept);
        // The same request code is passed back into onRequestPermissionsResult below.
        assertEquals(1024, shadowOf(first).getLastRequestedPermission().requestCode);
        // The flag is already stored before any answer arrives; the second launch below relies on
        // it to ask no more.
        assertTrue(Hawk.get("HAS_GRANTED_PERMISSONS", false));
        // Robolectric records the permission request as an implicit intent with this action, so
        // started() returns it first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(first));
        assertNull("the splash waits for the answer", started(first));
        // Refused: a notice and the app's settings page, and the splash ends.
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        // A single denied result is enough to take the refusal path.
        first.onRequestPermissionsResult(1024, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(first));
        assertTrue(first.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("权限"));

        // Still refused on the next launch: no second request, the splash ad goes on to main.
        SplashActivity second = launch();
        // Null means this launch made no permission request at all.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), started(second));
    }

    @Test
    public void emulatorCheckEndsTheApp() {
        // Set before launch because the check runs while the splash starts up.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        SplashActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(splash.getString(R.string.system_check_error_content)));
        // The privacy dialog's button is absent, so the check runs before any consent prompt.
        assertNull("no privacy dialog", dialog.findViewById(R.id.btn_agree_accept));
        // The positive button ends the app: the splash finishes and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(started(splash));
    }

    @Test
    public void splashFallsBackChannelByChannelToMain() {
        // Each round leaves one more channel without fill and relaunches: GDT, then KS, then
        // Sigmob, then Oneway fail, and the splash moves to the next channel each time until none
        // remains.
        grantAll();
        GDTAdSdk.noFill = true;
        SplashActivity splash = launch();
        click(ShadowDialog.getLatestDialog(), R.id.btn_agree_accept);
        assertNull("GDT has no ad; the splash stays at least 2 s", started(splash));
        // Advancing the clock by 2000 ms runs the delayed fallback, which shows the next channel's
        // ad and then starts the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(texts(splash.findViewById(R.id.splash_container)).contains("快手广告"));
        assertEquals(MainActivity.class.getName(), started(splash));

        KsAdSDK.noFill = true;
        // Consent was stored on the first launch, so later launches need no dialog click.
        splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Sigmob's label is searched in the whole window rather than only the splash container.
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Sigmob广告"));
        assertEquals(MainActivity.class.getName(), started(splash));

        WindAds.noFill = true;
        splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(texts(splash.findViewById(R.id.splash_container)).contains("Oneway广告"));
        assertEquals(MainActivity.class.getName(), started(splash));

        OnewaySdk.noFill = true;
        splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("no ad at all: the main screen opens", MainActivity.class.getName(), started(splash));
        // No view text contains the suffix shared by all channel labels, so no ad of any kind was
        // placed.
        assertFalse(texts(splash.getWindow().getDecorView()).contains("广告"));
    }

    @Test
    public void bannersForUnpaidUsersOnly() {
        // An unpaid user sees a banner on home and on the me screen.
        signedIn("13944440011", false);
        MainActivity main = startMain();
        View home = ((Fragment) current(main)).getView();
        assertTrue(texts(home.findViewById(R.id.banner_container)).contains("广点通广告"));
        nav(main).navigate(R.id.navigation_me);
        settle();
        View me = ((Fragment) current(main)).getView();
        // Only the presence of one child is checked on the me screen, not which channel filled it.
        assertEquals(1, ((ViewGroup) me.findViewById(R.id.banner_container)).getChildCount());

        // Clearing storage drops the unpaid user's saved data before the member signs in.
        Hawk.deleteAll();
        signedIn("13944440012", true);
        // This first start only stores the member for the next one and is not checked.
        startMain();
        // From the member's next launch on, the stored user is known at once: no banner anywhere.
        main = startMain();
        home = ((Fragment) current(main)).getView();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.banner_container)).getChildCount());
        // Every screen with a banner slot is visited, and each must stay empty for a member.
        for (int screen : new int[]{R.id.navigation_me, R.id.navigation_passcard, R.id.navigation_member_rights}) {
            nav(main).navigate(screen);
            settle();
            View view = ((Fragment) current(main)).getView();
            assertEquals(0, ((ViewGroup) view.findViewById(R.id.banner_container)).getChildCount());
        }
    }

    @Test
    public void bannerErrorsMoveThroughEveryChannel() {
        signedIn("13944440021", false);
        MyApplication.getInstance().initAd(); // as the splash does after consent
        MainActivity main = startMain();
        assertTrue(passcardBanner(main).contains("广点通广告"));
        // Index i pairs the channel failed in round i with the label expected next; e.g. round 0
        // fails GDT and then expects KS's label.
        String[] shown = {"快手广告", "Sigmob广告", "Oneway广告", "vivo广告", "Mintegral广告"};
        Runnable[] noFill = {() -> GDTAdSdk.noFill = true, () -> KsAdSDK.noFill = true, () -> WindAds.noFill = true,
                () -> OnewaySdk.noFill = true, () -> VivoAdManager.noFill = true};
        for (int i = 0; i < shown.length; i++) {
            noFill[i].run();
            // The first load after a failure leaves its slot empty and only the following load
            // shows the next channel, so the agent switches channel after the failed load rather
            // than retrying within it.
            assertEquals("a failed banner leaves the slot empty", "", passcardBanner(main));
            assertTrue(passcardBanner(main).contains(shown[i]));
        }
    }

    /** Records what a reward video reports. */
    private static class Recorder implements AwardVedioADListener {
        /**
         * Callbacks in the order they arrive; a full play yields reward then close, and a failure
         * yields a single error.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onReward() {
            events.add("reward");
        }

        @Override
        public void onAwardADClose() {
            events.add("close");
        }

        @Override
        public void onAwardError(String msg) {
            events.add("error");
        }
    }

    @Test
    public void rewardVideosOfEveryChannelPlayThrough() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseADAgent agent = MyApplication.getInstance().getAdAgent();
        MyApplication.getInstance().initAd(); // as the splash does after consent
        // channels[i] is the channel the agent must report in round i. noFill has one entry fewer,
        // so the last channel, Mintegral, is played but never made to fail.
        ADChannel[] channels = {ADChannel.GDT, ADChannel.KS, ADChannel.ONEWAY, ADChannel.VIVO, ADChannel.MINTEGRAL};
        // Entry 1 fails Sigmob rather than KS because the KS round plays Sigmob's video.
        Runnable[] noFill = {() -> GDTAdSdk.noFill = true, () -> WindAds.noFill = true,
                () -> OnewaySdk.noFill = true, () -> VivoAdManager.noFill = true};
        for (int i = 0; i < channels.length; i++) {
            // KS has no reward video: the agent plays the next channel's (Sigmob).
            assertEquals(channels[i], agent.getCurrentADChannel());
            Recorder played = new Recorder();
            // i % 2 alternates the third argument between 0 and 1 across rounds, so both values
            // are played through.
            agent.showVedio(main, played, i % 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reward,close", String.join(",", played.events));
            // After a good play the current channel is failed: that call reports only an error,
            // and the next round expects the agent to report the following channel.
            if (i < noFill.length) {
                noFill[i].run();
                Recorder failed = new Recorder();
                agent.showVedio(main, failed, 1);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("error", String.join(",", failed.events));
            }
        }
    }

    @Test
    public void vivoVideoInitialisesTheSdkItself() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As on a process that did not pass the splash: the Vivo SDK is not initialised.
        java.lang.reflect.Field inited = VivoAdManager.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        Recorder played = new Recorder();
        VivoAwardVedioAD video = new VivoAwardVedioAD(main, played);
        // Checked right after construction and before showing, so the constructor is what
        // initialises the SDK.
        assertTrue(VivoAdManager.isInited());
        video.showVedio(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reward,close", String.join(",", played.events));
    }

    @Test
    public void shareToWechatFromEveryScreen() {
        signedIn("13944440031", false);
        MainActivity main = startMain();
        // Without a WeChat app the signature check fails, so each share click logs this line
        // exactly once.
        String sent = "sendReq failed for wechat app signature check failed";
        click(((Fragment) current(main)).getView(), R.id.btn_share);
        assertEquals(1, wxLogs(sent));
        Bundle call = new Bundle();
        // The same bundle goes to every destination; screens that read an opportunityId find one.
        call.putLong("opportunityId", 1L);
        int[] screens = {R.id.navigation_passcard, R.id.navigation_member_rights, R.id.navigation_publish_done,
                R.id.navigation_call_phone};
        for (int i = 0; i < screens.length; i++) {
            nav(main).navigate(screens[i], call);
            settle();
            click(((Fragment) current(main)).getView(), R.id.btn_share);
            // The count grows by one per screen, e.g. 3 after the second screen (home counted 1).
            assertEquals(i + 2, wxLogs(sent));
        }
    }

    @Test
    public void aboutShowsVersionChecksUpdatesAndOpensPages() {
        MainActivity main = startMain();
        nav(main).navigate(R.id.navigation_me);
        settle();
        click(((Fragment) current(main)).getView(), R.id.btn_about);
        View about = ((Fragment) current(main)).getView();
        assertEquals("当前版本：1.0.0", text(about, R.id.txt_app_version_current));
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_check_version).getVisibility());
        click(about, R.id.btn_check_version);
        // The version check answers off the main thread, so waitFor idles until the toast appears.
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // The store's latest version is raised and restored in finally, so a failed wait cannot
        // leave it changed for later tests.
        String latest = store.latestVersion;
        store.latestVersion = "1.0.10";
        try {
            click(about, R.id.btn_check_version);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            store.latestVersion = latest;
        }
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("发现新版本1.0.10"));
        // Accepting the offer starts a view intent for the store's download URL.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(store.downloadUrl, download.getDataString());

        // The agreement opens in an in-app web view; popping back returns to about so the privacy
        // link can be clicked.
        click(about, R.id.tv_user_ageement);
        WebView page = ((Fragment) current(main)).getView().findViewById(R.id.web_view);
        assertEquals("https://www.vendor-shop.example/user_agreement.html", shadowOf(page).getLastLoadedUrl());
        nav(main).popBackStack();
        click(((Fragment) current(main)).getView(), R.id.tv_privacy);
        page = ((Fragment) current(main)).getView().findViewById(R.id.web_view);
        assertEquals("https://www.supply.example/privacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void contactShowsAndCopiesTheInfo() {
        MainActivity main = startMain();
        nav(main).navigate(R.id.navigation_me);
        settle();
        click(((Fragment) current(main)).getView(), R.id.btn_contact);
        View contact = ((Fragment) current(main)).getView();
        assertEquals(store.contactInfo, text(contact, R.id.tv_customer_service));
        click(contact, R.id.tv_copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        // The clipboard must hold exactly the text shown on the screen.
        assertEquals(store.contactInfo, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }
}
