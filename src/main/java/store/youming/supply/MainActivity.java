/*
 * Hosts the bottom-navigation screens and sends a signed-in user with an incomplete profile to the
 * edit-profile form. onCreate wires the action bar and bottom bar to one nav controller, registers
 * a receiver for the user-status broadcast, then asks MyApplication to load the user. When that
 * load finishes, the receiver reads the stored user and channels from Hawk and decides whether to
 * navigate. The receiver is unregistered in onDestroy.
 */
package store.youming.supply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import store.youming.supply.beans.BizChannel;
import store.youming.supply.beans.User;

/**
 * 主界面：首页和我的，页面由 main_navigation 导航
 */
public class MainActivity extends AppCompatActivity {

    private NavController navController;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        // Home and me are top-level destinations, so the action bar shows no Up arrow on either.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_me).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(navView, navController);

        // Nothing else leads to the profile form, so a signed-in user without a region or a
        // channel is sent there whenever the user is loaded.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                User user = Hawk.get("YM_USER");
                List<BizChannel> channels = Hawk.get("channels");
                NavDestination current = navController.getCurrentDestination();
                // Navigation is skipped while the user is already on the edit-profile or channels
                // screen, so a repeated broadcast does not stack another copy of the form; a null
                // current destination also skips it.
                if (user != null && !user.isAnonymous()
                        && (user.getRegion() == null || channels == null || channels.isEmpty())
                        && current != null && current.getId() != R.id.navigation_edit_profile
                        && current.getId() != R.id.navigation_channels) {
                    navController.navigate(R.id.navigation_edit_profile);
                }
            }
        };
        // Registered before loadYmUserInfo starts its worker thread, so the broadcast sent at the
        // end of the load cannot arrive before the receiver exists.
        registerReceiver(broadcastReceiver, new IntentFilter("INTENT_ACTION_YM_USER_STATUS"));
        MyApplication.getInstance().loadYmUserInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The nav controller pops its own back stack first; the activity default runs only when
        // there is nothing to pop.
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
