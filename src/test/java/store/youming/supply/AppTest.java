package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.kwad.sdk.api.KsAdSDK;
import com.mbridge.msdk.MBridgeSDK;
import com.orhanobut.hawk.Hawk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sigmob.windad.WindAds;
import com.vivo.mobilead.manager.VivoAdManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import backend.BackendStandIn;
import backend.Store;
import mobi.oneway.export.Ad.OnewaySdk;

/**
 * Base of the app's tests: the backend stand-in runs once for all of them (one Robolectric
 * configuration), every ad stand-in fills, and each test starts with empty app storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Store store;

    @Before
    public void startBackend() {
        BackendStandIn.start();
        store = BackendStandIn.store();
        BackendStandIn.failNextRequests = 0;
        BackendStandIn.failStatus = 200;
        BackendStandIn.failPath = null;
        GDTAdSdk.noFill = false;
        KsAdSDK.noFill = false;
        WindAds.noFill = false;
        OnewaySdk.noFill = false;
        VivoAdManager.noFill = false;
        MBridgeSDK.noFill = false;
    }

    /** Idles the main looper until the condition holds; the app's requests run on worker threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The stand-in answers the next request to the path (to any path if null) with a server error
     * under the HTTP status.
     */
    protected static void failNext(String path, int status) {
        BackendStandIn.failPath = path;
        BackendStandIn.failStatus = status;
        BackendStandIn.failNextRequests = 1;
    }

    /**
     * Starts a load without running the main looper and waits until its answer is queued there:
     * until the main looper runs it, what the list shows (read by shown) must not have changed,
     * as the RecyclerView reads its rows on the main thread.
     */
    protected static void answersOnMainThread(Supplier<?> shown, Runnable load) {
        Object before = shown.get();
        shadowOf(Looper.getMainLooper()).idle();
        load.run();
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("changed off the main thread", before, shown.get());
        settle();
    }

    /** Lets pending requests finish and their answers reach the main looper. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A user on the stand-in with a region and a channel, signed in on the app by token.
     */
    protected Store.User signedIn(String mobile, boolean member) {
        Store.User user = new Store.User();
        user.id = store.nextId();
        user.name = "用户" + mobile.substring(7);
        user.mobile = mobile;
        user.password = "secret1";
        user.registerDate = new Date();
        user.region = store.regions.get(0);
        user.channels.add(store.channels.get(0));
        if (member) {
            user.freeMarket = false;
            user.marketDueTime = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        }
        store.users.add(user);
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, user.id);
        Hawk.put("ymUserToken", token);
        Hawk.put("USER_MOBILE", mobile);
        return user;
    }

    /** MainActivity started as SplashActivity starts it, once the user is loaded. */
    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Hawk.get("YM_USER") != null);
        settle();
        return activity;
    }

    protected static NavController nav(MainActivity activity) {
        return ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    /** The fragment shown by the nav host. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T current(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("not clickable: " + view, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of a stand-in table that belong to the user, in the table's order. */
    protected static <T> List<T> rowsOf(Store.User user, List<T> table, Function<T, Long> owner) {
        List<T> rows = new ArrayList<>();
        for (T row : table) {
            if (user.id.equals(owner.apply(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The row the list's adapter shows at a position. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The user scrolls the list to its end and lets it settle. */
    protected static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
