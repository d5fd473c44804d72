/*
 * Shows the privacy policy page in a WebView. The view is inflated and the page loaded only on the
 * first onCreateView, and later calls detach and return the same view, so the page is not loaded
 * again.
 */
package store.youming.supply.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import store.youming.supply.R;
import store.youming.supply.ui.LoadingFragment;

public class PrivacyFragment extends LoadingFragment {
    View rootView;
    WebView webView;
    String TAG = PrivacyFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
            webView = rootView.findViewById(R.id.web_view);
            webView.loadUrl("https://www.supply.example/privacy.html");
        }

        // Detached first because a view can belong to only one parent at a time.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent!=null) {
            parent.removeView(rootView);
        }

        return rootView;
    }
}
