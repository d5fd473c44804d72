/*
 * Shows the privacy policy as a web page by loading it into the WebView of the shared web-view
 * layout; nothing else is read or set.
 */
package store.youming.supply;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 隐私政策页，同意隐私政策之前也可打开，因此不初始化任何SDK
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web_view);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("https://www.supply.example/privacy.html");
    }
}
