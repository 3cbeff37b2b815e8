/*
 * Sets up the launcher screen. It marks legacy mode below API 23, reads preferences and builds the
 * CSS through BaseActivity, then copies the results into static fields. Finally it inflates the
 * layout and loads the feed URL into WebFragment's web view.
 */
package zennevia.app;

import android.os.Build;
import android.os.Bundle;

import java.util.Random;

/** The launcher: the feed in WebFragment inside drawer_layout, with the settings WebFragment reads from here. */
public class MainActivity extends BaseActivity {
    /**
     * Shared static state; each new MainActivity overwrites it in onCreate, and until then it
     * holds these defaults.
     */
    static String themeColor = "normal";
    static boolean onlyNav;
    static boolean locationEnabled;
    static int textZoom = 100;
    static boolean blockImages;
    static boolean audioBlocked;
    static boolean thoughtsFacts;
    static boolean externalBrowser;
    static String injectedCss = "";
    static String hideHeaderCss = "";
    static String[] quotes = GenericWebViewActivity.facts;
    static Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Marshmallow (API 23) legacy mode is set; nothing here ever clears it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppFlags.legacyMode = true;
        }
        // readPreferences must come before buildCss, and both before setContentView, so the
        // statics hold current values when the layout is created.
        readPreferences();
        buildCss();
        themeColor = currentTheme;
        onlyNav = navOnly;
        locationEnabled = super.locationEnabled;
        textZoom = super.textZoom;
        blockImages = super.blockImages;
        audioBlocked = blockAudio;
        thoughtsFacts = showFacts;
        externalBrowser = openInExternalBrowser;
        injectedCss = super.injectedCss;
        hideHeaderCss = headerCss;
        setContentView(R.layout.activity_main);
        WebFragment.webView.loadUrl(FeedFragment.baseUrl);
    }
}
