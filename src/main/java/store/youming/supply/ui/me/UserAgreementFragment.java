/*
 * Shows the user agreement page in a WebView, inflating the layout and loading the page only on
 * the first view creation.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import store.youming.supply.R;
import store.youming.supply.ui.LoadingFragment;

public class UserAgreementFragment extends LoadingFragment {

    String TAG = UserAgreementFragment.class.getSimpleName();
    View rootView;
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the loaded page after detaching it from any earlier parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
            webView = rootView.findViewById(R.id.web_view);
            webView.loadUrl("https://www.vendor-shop.example/user_agreement.html");
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }


}
