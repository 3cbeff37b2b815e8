/*
 * Opens the url extra in a plain WebView fitted to the page, with pinch zoom.
 */
package zennevia.app;

import android.os.Bundle;
import android.webkit.WebView;

/** Shows the photo at the "url" extra, zoomable. */
public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setUpWebView(webView);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Overridable hook called before the URL loads; externalWebView adds JavaScript and a
     * WebViewClient here.
     */
    protected void setUpWebView(WebView webView) {
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A wide viewport with overview mode zooms out so the whole image fits the screen at
        // first.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }
}
