/*
 * Builds the about screen: it shows the current version name from AppUtil, reveals a version-check
 * button only when the application's channel equals "ym", and wires the user-agreement and privacy
 * text views to navigation actions. Each navigation finds its controller from the clicked view, so
 * it works only while that view sits inside the navigation host.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.navigation.Navigation;

import store.youming.supply.MyApplication;
import store.youming.supply.R;
import store.youming.supply.ui.LoadingFragment;
import store.youming.supply.utils.AppUtil;

public class AboutFragment extends LoadingFragment {
    String TAG=AboutFragment.class.getSimpleName();
    TextView txtAppVersionCurrent;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_me_about, container, false);

        txtAppVersionCurrent=view.findViewById(R.id.txt_app_version_current);
        // The version name fills the placeholder in the app_version_current string resource.
        txtAppVersionCurrent.setText(getString(R.string.app_version_current, AppUtil.getVerName(requireContext())));

        // On any other channel the button is never given a listener, and its visibility stays as
        // the layout declares it.
        if("ym".equals(MyApplication.getInstance().getChannel())){
            Button btnCheckVersion=view.findViewById(R.id.btn_check_version);
            btnCheckVersion.setVisibility(View.VISIBLE);
            btnCheckVersion.setOnClickListener(clickedView->{
                checkVersion();
            });
        }


        view.findViewById(R.id.tv_user_ageement)
                .setOnClickListener(clickedView->{
                    gotoUserAgreement(clickedView);
                });
        view.findViewById(R.id.tv_privacy).setOnClickListener(clickedView->{
            gotoPrivacy(clickedView);
        });
        return view;
    }

    private void checkVersion(){
        // A fresh AppUtil is built on each click, bound to the hosting activity.
        AppUtil appUtil=new AppUtil(requireActivity());
        appUtil.checkVersion(true);
    }

    private void gotoUserAgreement(View view){
        Navigation.findNavController(view).navigate(R.id.action_about_to_user_agreement);
    }

    private void gotoPrivacy(View view){
        Navigation.findNavController(view).navigate(R.id.action_about_to_privacy);
    }
}
