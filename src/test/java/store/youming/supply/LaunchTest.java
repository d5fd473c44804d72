/*
 * Runs the whole first launch end to end. A new opportunity is added to the backend store and all
 * permissions are granted. The test then accepts the splash's privacy dialog, sees the GDT splash
 * ad end, and builds MainActivity from the intent the splash started. Finally it waits until the
 * home list loads and shows that opportunity in its first row.
 */
package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import backend.Store;
import store.youming.supply.ui.home.HomeFragment;

/**
 * With AppTest's setup every ad channel fills, so GDT, the first splash channel, serves the ad.
 */
public class LaunchTest extends AppTest {

    /**
     * First launch: agree to the privacy dialog, the splash ad shows and ends, and the main
     * screen opens with the home list showing the newest message.
     */
    @Test
    public void launchReachesHome() {
        // Published now, so it sorts ahead of the store's other opportunities and lands in row 0.
        Store.Opportunity newest = new Store.Opportunity();
        newest.id = store.nextId();
        newest.content = "launch-feed 新到一批钢材，欢迎来电";
        newest.region = store.regions.get(0);
        newest.channel = store.channels.get(0);
        newest.opportunityType = Store.OpportunityType.SUPPLY;
        newest.userName = "发布者";
        newest.publishTime = new Date();
        store.opportunities.add(newest);
        // Granted up front so agreeing goes straight to the ad, with no runtime permission
        // request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.btn_agree_accept).performClick();
        // This idle runs the consent handling and the whole splash ad; the started intent is
        // already there afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        TextView ad = (TextView) ((android.view.ViewGroup) splash.findViewById(R.id.splash_container)).getChildAt(0);
        assertEquals("the GDT splash shows", "广点通广告", ad.getText().toString());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash ad should end and open the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so MainActivity receives what the splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> com.orhanobut.hawk.Hawk.get("YM_USER") != null);
        settle();
        HomeFragment home = current(main);
        assertNotNull(home);
        RecyclerView list = home.getView().findViewById(R.id.recycler_view);
        // Row 0 is read only once the list holds more than one row.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertEquals(newest.content, text(row(list, 0), R.id.tv_content));
        // Printed for the test log only; nothing is asserted on the title or region.
        System.out.println("Main screen: " + main.getSupportActionBar().getTitle()
                + ", region " + ((TextView) home.getView().findViewById(R.id.btn_region)).getText());
    }
}
