package zennevia.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The in-app browser: opens the "url" extra and keeps following links itself. */
public class externalWebView extends PhotoActivity {

    @Override
    protected void setUpWebView(WebView webView) {
        super.setUpWebView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }
}
