/*
 * Robolectric tests of MainActivity. They cover the web view settings it applies from preferences,
 * and CSS equal to GenericWebViewActivity's for the same preferences. They also cover the language
 * set by "app_lang", and how legacy mode shows the page, driven by a shadow that reports a content
 * height.
 */
package zennevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Cuts the CSS out of the injected JavaScript, from the "var css = '" declaration up to the
     * first quote followed by a comma and newline; if either marker is missing, substring throws.
     */
    private static String css(String javascript) {
        return javascript.substring(javascript.indexOf("var css = '"), javascript.indexOf("',\n"));
    }

    /**
     * Text zoom 120 and blocked images should carry into WebSettings, with JavaScript on and a
     * user agent containing "Chrome/41".
     */
    @Test
    public void launcherLoadsTheFeedWithThePreferencesSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("textzoom", "120").putBoolean("block_load_images", true).apply();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("zennevia.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        CustomWebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        assertEquals(FeedFragment.baseUrl, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertEquals(120, settings.getTextZoom());
        assertFalse(settings.getLoadsImagesAutomatically());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUserAgentString().contains("Chrome/41"));
    }

    /**
     * Theme "#3F51B5" with secondary "#303F9F" and font 2 (Lato) should yield themed CSS plus the
     * header rules on the main screen, and exactly the same CSS on the generic screen.
     */
    @Test
    public void injectsTheSameCssAsTheGenericScreenFromTheSamePreferences() {
        app.getSharedPreferences(app.getString(R.string.themekey), 0).edit()
                .putString("zennevia.app.theme", "#3F51B5").putString("zennevia.app.theme2", "#303F9F").apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fontfamily", "2").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomWebView mainView = main.findViewById(R.id.webView);
        shadowOf(mainView).getWebViewClient().onLoadResource(mainView, "https://m.facebook.com/a.js");
        String mainCss = css(shadowOf(mainView).getLastLoadedUrl());
        assertTrue(mainCss.contains("background:#3F51B5") && mainCss.contains("Lato") && mainCss.contains("#header{margin-top:-47px"));

        GenericWebViewActivity generic = Robolectric.buildActivity(GenericWebViewActivity.class).setup().get();
        CustomWebView genericView = generic.findViewById(R.id.genericWebview);
        shadowOf(genericView).getWebViewClient().onLoadResource(genericView, "https://m.facebook.com/a.js");
        assertEquals(css(shadowOf(genericView).getLastLoadedUrl()), mainCss);
    }

    /**
     * Without "app_lang" the Robolectric default is English. "de" sets only a language, while
     * "pt_BR" is split at the underscore into language and country, so toString gives "pt_BR".
     */
    @Test
    public void appLanguageSetsTheLocaleOfBothScreens() {
        assertEquals("en", Robolectric.buildActivity(MainActivity.class).setup().get()
                .getResources().getConfiguration().getLocales().get(0).getLanguage());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_lang", "de").apply();
        assertEquals("de", Robolectric.buildActivity(MainActivity.class).setup().get()
                .getResources().getConfiguration().getLocales().get(0).toString());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_lang", "pt_BR").apply();
        assertEquals("pt_BR", Robolectric.buildActivity(GenericWebViewActivity.class).setup().get()
                .getResources().getConfiguration().getLocales().get(0).toString());
    }

    /** Stands in for the renderer: the page has content. */
    @Implements(WebView.class)
    public static class ShadowRenderedWebView extends ShadowWebView {
        /**
         * Any positive height passes CustomWebView.onDraw's getContentHeight() > 0 check.
         */
        @Implementation
        protected int getContentHeight() {
            return 1200;
        }
    }

    /**
     * With legacy mode on, a page start hides the web view. Drawing it makes CustomWebView call
     * its height listener, after which the web view is visible and the loading text is hidden.
     */
    @Test
    @Config(shadows = ShadowRenderedWebView.class)
    public void legacyModeShowsThePageWhenItHasContent() {
        // legacyMode is a static flag, so it is reset in finally to keep later tests in the same
        // process out of legacy mode.
        AppFlags.legacyMode = true;
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("thoughts_facts", true).apply();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CustomWebView webView = activity.findViewById(R.id.webView);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://m.facebook.com/groups/1", null);
            assertEquals(View.INVISIBLE, webView.getVisibility());
            webView.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingTextView).getVisibility());
        } finally {
            AppFlags.legacyMode = false;
        }
    }
}
