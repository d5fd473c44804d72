/*
 * Gives each fragment a receiver for the INTENT_ACTION_YM_USER_STATUS broadcast that lives from
 * onAttach to onDetach, passing every intent to the subclass's handleBroadcast.
 */
package store.youming.supply.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BaseFragment extends LoadingFragment {

    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(context, intent);
            }
        };
        context.registerReceiver(broadcastReceiver, new IntentFilter("INTENT_ACTION_YM_USER_STATUS"));
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, and runs before super.onDetach so getContext
        // still returns the attached context.
        getContext().unregisterReceiver(broadcastReceiver);
        super.onDetach();
    }

    protected abstract void handleBroadcast(Context context, Intent intent);
}
