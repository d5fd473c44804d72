/*
 * Shows the user agreement as a web page: onCreate inflates the shared web-view layout and loads
 * the agreement page into its WebView, touching no other app state.
 */
package store.youming.supply;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 用户协议页，同意隐私政策之前也可打开，因此不初始化任何SDK
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web_view);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("https://www.vendor-shop.example/user_agreement.html");
    }
}
