/*
 * Robolectric tests of GenericWebViewActivity that build the activity from an intent, drive its
 * WebViewClient by hand and read back what the shadow WebView recorded. Theme, font and hide
 * settings are written into the same preference files BaseActivity reads, before each activity is
 * built. Injected CSS and reloads are observed through getLastLoadedUrl. Back and home handling
 * are checked through isFinishing and the next started activity.
 */
package zennevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GenericWebViewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start and resume; setClass makes any intent target
     * GenericWebViewActivity.
     */
    private ActivityController<GenericWebViewActivity> controller(Intent intent) {
        return Robolectric.buildActivity(GenericWebViewActivity.class, intent.setClass(app, GenericWebViewActivity.class)).setup();
    }

    private static ShadowWebView webView(GenericWebViewActivity activity) {
        return shadowOf((CustomWebView) activity.findViewById(R.id.genericWebview));
    }

    private String loadedFrom(Intent intent) {
        return webView(controller(intent).get()).getLastLoadedUrl();
    }

    /**
     * Writes the main color, secondary color and texture into the theme file, with a fixed text
     * color of "#222222".
     */
    private void theme(String color, String color2, int texture) {
        app.getSharedPreferences(app.getString(R.string.themekey), 0).edit().putString("zennevia.app.theme", color)
                .putString("zennevia.app.theme2", color2).putInt("texture", texture).putString("text_color", "#222222").apply();
    }

    @Test
    public void loadsTheUrlExtraOrTheLinkOnTheMobileSite() {
        assertEquals("https://m.facebook.com/groups/1", loadedFrom(new Intent().putExtra("url", "https://m.facebook.com/groups/1")));
        assertEquals("https://m.facebook.com/story.php?id=2", loadedFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/story.php?id=2"))));
        assertEquals("https://m.facebook.com/events", loadedFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/events"))));
        assertEquals("https://m.facebook.com/", loadedFrom(new Intent()));
    }

    /**
     * Reads the action bar container's private background field through reflection, since the test
     * needs the drawable itself.
     */
    private Drawable actionBarBackground(GenericWebViewActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
    }

    /**
     * Texture 0 gives a flat ColorDrawable in the main color, with the secondary color on the
     * status and navigation bars; texture 1 gives a BitmapDrawable with a color filter.
     */
    @Test
    public void themeColoursTheActionBarAndSystemBars() {
        theme("#3F51B5", "#303F9F", 0);
        GenericWebViewActivity plain = controller(new Intent()).get();
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) actionBarBackground(plain)).getColor());
        assertEquals(Color.parseColor("#303F9F"), plain.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#303F9F"), plain.getWindow().getNavigationBarColor());

        theme("#3F51B5", "#303F9F", 1);
        Drawable texture = actionBarBackground(controller(new Intent()).get());
        assertTrue(texture instanceof BitmapDrawable);
        assertNotNull(texture.getColorFilter());
    }

    /**
     * Simulates a resource load, after which the injection is expected as the last loaded URL.
     */
    private String injectedCss() {
        GenericWebViewActivity activity = controller(new Intent()).get();
        webView(activity).getWebViewClient().onLoadResource(null, "https://m.facebook.com/a.js");
        return webView(activity).getLastLoadedUrl();
    }

    /**
     * The full theme with "#303F9F" as the secondary color yields the border color #26327F (48, 63
     * and 159 times 0.8, rounded). Font 1 imports Roboto, and border 3 gives "solid".
     */
    @Test
    public void cssFollowsTheThemeFontBorderAndHideRules() {
        theme("#3F51B5", "#303F9F", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fontfamily", "1").putString("border", "3")
                .putBoolean("stories_disable", true).apply();
        String css = injectedCss();
        assertTrue(css.contains("background:#3F51B5") && css.contains("1px solid #26327F") && css.contains("color:#222222!important"));
        assertTrue(css.contains("family=Roboto"));
        // The default hide rules are on, plus stories; the suggested-groups rule appears whatever
        // its setting.
        for (String hidden : new String[]{"is_sponsored", "article._d2r", "a._5msj", "#MStoriesTray", "article[data-ft*=ei]"}) {
            assertTrue(hidden, css.contains(hidden));
        }

        // The minimal theme swaps in the translucent main color: 63, 81, 181 at 0.4 alpha, from
        // "#3F51B5".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("minimalistic_theme", true)
                .putBoolean("ads_disabled", false).putBoolean("hide_people_you_may_know", false)
                .putBoolean("text_selection", false).putBoolean("stories_disable", false).apply();
        css = injectedCss();
        assertTrue(css.contains("background:rgba(63,81,181,0.4)"));
        // The suggested-groups rule is left out of this list because BaseActivity always adds it.
        for (String shown : new String[]{"is_sponsored", "article._d2r", "a._5msj", "#MStoriesTray"}) {
            assertFalse(shown, css.contains(shown));
        }
    }

    /**
     * If two history entries already exist when the first page finishes, back closes the screen.
     * If history grows only after that, back calls goBack once and the screen stays open.
     */
    @Test
    public void backGoesBackInHistoryOrExitsWhenTheFirstLoadLandedAtIndexOne() {
        GenericWebViewActivity landed = controller(new Intent()).get();
        webView(landed).pushEntryToHistory("https://m.facebook.com/");
        webView(landed).pushEntryToHistory("https://m.facebook.com/groups/1");
        webView(landed).getWebViewClient().onPageFinished(null, "https://m.facebook.com/groups/1");
        landed.onBackPressed();
        assertTrue(landed.isFinishing());

        GenericWebViewActivity browsing = controller(new Intent()).get();
        webView(browsing).pushEntryToHistory("https://m.facebook.com/");
        webView(browsing).getWebViewClient().onPageFinished(null, "https://m.facebook.com/");
        webView(browsing).pushEntryToHistory("https://m.facebook.com/groups/1");
        browsing.onBackPressed();
        assertEquals(1, webView(browsing).getGoBackInvocations());
        assertFalse(browsing.isFinishing());
    }

    /**
     * A plain link's home press finishes without starting anything; one marked with
     * "isfromnotification" set to "1" leads to MainActivity, checked after destroy.
     */
    @Test
    public void homeExitsAndReturnsToTheMainScreenWhenOpenedFromANotification() {
        ActivityController<GenericWebViewActivity> link = controller(new Intent().putExtra("url", "https://m.facebook.com/groups/1"));
        assertTrue(shadowOf(link.get()).clickMenuItem(android.R.id.home));
        assertTrue(link.get().isFinishing());
        link.destroy();
        assertNull(shadowOf(link.get()).getNextStartedActivity());

        ActivityController<GenericWebViewActivity> notification = controller(new Intent()
                .putExtra("url", "https://m.facebook.com/notifications").putExtra("isfromnotification", "1"));
        shadowOf(notification.get()).clickMenuItem(android.R.id.home);
        notification.destroy();
        assertEquals(MainActivity.class.getName(), shadowOf(notification.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Loading the onthisday page and then a story under it should give exactly one reload of the
     * story URL.
     */
    @Test
    public void onThisDayReloadsOnceWhenThePageMovesAway() {
        GenericWebViewActivity activity = controller(new Intent().putExtra("url", "https://m.facebook.com/onthisday")).get();
        CustomWebView view = activity.findViewById(R.id.genericWebview);
        webView(activity).getWebViewClient().onPageStarted(view, "https://m.facebook.com/onthisday", null);
        view.loadUrl("https://m.facebook.com/onthisday");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        view.loadUrl("https://m.facebook.com/onthisday/story/1");
        for (String expected : new String[]{"https://m.facebook.com/onthisday/story/1", null}) {
            // Clearing the shadow's private lastUrl before each wait makes it show only loads made
            // during that wait. The first wait sees the story reload, and the second sees none.
            ReflectionHelpers.setField(webView(activity), "lastUrl", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(expected, webView(activity).getLastLoadedUrl());
        }
    }
}
