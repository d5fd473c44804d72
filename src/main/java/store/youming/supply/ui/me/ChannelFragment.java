/*
 * Lets the user tick channels and save the choice for the profile editor. The adapter fetches the
 * channel list each time the view is created. The save menu item collects every channel whose
 * needAdd flag is set, stores them in Hawk under "select_channels" and navigates back;
 * EditProfileFragment reads that key when its view is attached again.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

import store.youming.supply.R;
import store.youming.supply.beans.BizChannel;
import store.youming.supply.ui.LoadingFragment;

public class ChannelFragment extends LoadingFragment {
    String TAG = ChannelFragment.class.getSimpleName();
    View rootView;
    ChannelAdapter channelAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //设置菜单栏
        setHasOptionsMenu(true);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channels, container, false);
            RecyclerView rvChannel = rootView.findViewById(R.id.recycler_view);
            rvChannel.setLayoutManager(new LinearLayoutManager(getContext()));
            channelAdapter = new ChannelAdapter(getContext());
            rvChannel.setAdapter(channelAdapter);
        }

        //防止view重复添加
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Detaches the cached view from any previous parent before handing it back, since a view
        // can have only one parent.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every attach, so each return to this screen fetches the channel list again.
        channelAdapter.load();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.common_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_save) {
            saveChannels();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When no channel is ticked, nothing is stored and the screen stays open, so the previous
     * "select_channels" value is left as it was.
     */
    private void saveChannels() {
        ArrayList<BizChannel> channels = channelAdapter.getChannels();
        ArrayList<BizChannel> selectChannels = new ArrayList<>(3);
        for (BizChannel channel : channels) {
            if (channel.needAdd) {
                selectChannels.add(channel);
            }
        }
        if (!selectChannels.isEmpty()) {
            Hawk.put("select_channels", selectChannels);
            Navigation.findNavController(rootView).navigateUp();
        }
    }

}
