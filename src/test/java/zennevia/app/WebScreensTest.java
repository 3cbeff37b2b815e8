/*
 * Runs the same behaviour tests against both the main screen and the generic web screen, once for
 * each class returned by screens(). start() writes the requested boolean preferences and then
 * builds a fresh activity, so preferences set by an earlier start() in the same test stay on. Each
 * test then drives the screen's WebViewClient, WebChromeClient or DownloadListener through the
 * Robolectric shadow. The outcomes are read from started intents, toasts, dialogs, view visibility
 * or values passed to callbacks.
 */
package zennevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** What both the main screen (WebFragment) and the generic web screen do. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    private final Class<? extends BaseActivity> screen;
    /**
     * True only for MainActivity. It selects the view ids, which differ between the two layouts,
     * and the expected geolocation answers.
     */
    private final boolean main;
    /**
     * activity, webView and shadow are replaced by every start(), so a second call in one test
     * moves all later calls and assertions onto the new activity.
     */
    private BaseActivity activity;
    private CustomWebView webView;
    private ShadowWebView shadow;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{MainActivity.class}, new Object[]{GenericWebViewActivity.class});
    }

    public WebScreensTest(Class<? extends BaseActivity> screen) {
        this.screen = screen;
        this.main = screen == MainActivity.class;
    }

    /** Starts the screen after setting the given boolean preferences on. */
    private void start(String... preferencesOn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : preferencesOn) {
            editor.putBoolean(key, true);
        }
        editor.apply();
        activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        webView = activity.findViewById(main ? R.id.webView : R.id.genericWebview);
        shadow = shadowOf(webView);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksStayUnwrapOrOpenPhotoAndExternalScreens() {
        start();
        WebViewClient client = shadow.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/groups/1"));

        // For an l.php redirect link the target is taken from its u parameter, up to the next &.
        // That target opens in externalWebView rather than loading in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/l.php?u=https://example.com/a&h=AT1"));
        Intent external = nextStarted();
        assertEquals(externalWebView.class.getName(), external.getComponent().getClassName());
        assertEquals("https://example.com/a", external.getStringExtra("url"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://scontent.fbcdn.net/p.jpg"));
        assertEquals("https://scontent.fbcdn.net/p.jpg", nextStarted().getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://scontent.fbcdn.net/q.jpgfella_start://"));
        Intent photo = nextStarted();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://scontent.fbcdn.net/q.jpg", photo.getStringExtra("url"));

        // Full-size photo pages are caught as a resource load, not as a navigation, and still open
        // the photo screen.
        client.onLoadResource(webView, "https://m.facebook.com/photo/view_full_size/?fbid=1");
        assertEquals(PhotoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherLinksOpenTheSystemBrowserWhenAsked() {
        start("external_browser");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/b"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/b"), view.getData());
    }

    @Test
    public void downloadAsksForStorageThenStartsTheServiceAndOffersToOpen() {
        start();
        String url = "https://m.facebook.com/files/report.pdf";
        // The download first needs storage permission, so at this point it only requests it and
        // starts no service.
        shadow.getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        start(); // the denied request is still open in that activity: the system allows one at a time
        shadow.getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(url, service.getStringExtra("url"));
        // A progress dialog stays up while the service runs and reports back through the
        // ResultReceiver carried in the service intent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // This report stands in for the service's final one: progress 1000 marks the end and
        // abspath names the saved file.
        Bundle done = new Bundle();
        done.putInt("progress", 1000);
        done.putString("abspath", "/sdcard/Download/report.pdf");
        ((ResultReceiver) service.getParcelableExtra("receiver")).send(8344, done);
        // Idling the main looper runs any work that send queued there before the dialog and
        // snackbar are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Downloaded", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals("Open", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void fileChooserHandsTheChosenUrisOrNullToThePage() {
        start();
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };
        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        // There are three rounds: a result with a single data URI, a result whose two URIs come
        // only as clip data, and a cancel with no intent. The expected values are one URI, both
        // URIs in clip order, and null.
        Intent[] results = {new Intent().setData(first), new Intent(), null};
        results[1].setClipData(clip);
        Uri[][] expected = {{first}, {first, second}, null};
        for (int i = 0; i < results.length; i++) {
            // Each round opens a new chooser. The same callback is reused, so received[0] holds
            // only the latest answer.
            assertTrue(shadow.getWebChromeClient().onShowFileChooser(webView, callback, fileChooserParams()));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, results[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
            assertArrayEquals(expected[i], received[0]);
        }
    }

    /**
     * This stub asks for multiple files. Because createIntent returns null, the screen must build
     * its own chooser intent.
     */
    private static WebChromeClient.FileChooserParams fileChooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fullscreenVideoHidesTheScreenAndRestoresIt() {
        start();
        // The root view to hide while the video is full screen differs between the two layouts.
        View layout = activity.findViewById(main ? R.id.drawer_layout : R.id.genericActivity);
        View video = new View(activity);
        final boolean[] hidden = {false};
        shadow.getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue(video.isShown());

        shadow.getWebChromeClient().onHideCustomView();
        // Hiding the custom view must call back the WebView's CustomViewCallback as well as swap
        // the visibility back.
        assertTrue(hidden[0]);
        assertTrue(layout.isShown());
        assertFalse(video.isShown());
    }

    @Test
    public void geolocationIsGrantedToFacebookOrigins() {
        start();
        assertTrue(geolocationAllowed("https://m.facebook.com/"));
        // The main screen allows https facebook.com origins only; the generic screen allows every origin.
        assertEquals(!main, geolocationAllowed("http://m.facebook.com/"));
        assertEquals(!main, geolocationAllowed("https://example.com/"));
    }

    private boolean geolocationAllowed(String origin) {
        final boolean[] allowed = new boolean[1];
        // The flag stays false if the screen never invokes the callback, which counts as a denial.
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        return allowed[0];
    }

    @Test
    public void audioBlockingAnswersFacebookAudioWithSilence() {
        start();
        // With audio_blk off, every request goes to the network. With it on, only fbcdn audio gets
        // a substitute response, and other hosts are still left alone.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(webView, request("https://video.fbcdn.net/a.m4a")));
        start("audio_blk");
        assertNotNull(shadow.getWebViewClient().shouldInterceptRequest(webView, request("https://video.fbcdn.net/a.m4a")));
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(webView, request("https://example.com/a.m4a")));
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every interface method with the URI, so the code under test may call
        // only getUrl; a method with another return type would fail its cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void factsShowWhileThePageLoads() {
        MainActivity.thoughtsFacts = false; // as when a link opens the generic screen before the main screen ran
        start("thoughts_facts");
        TextView facts = activity.findViewById(R.id.loadingTextView);
        shadow.getWebViewClient().onPageStarted(webView, "https://touch.facebook.com/groups/1", null);
        assertEquals(View.VISIBLE, facts.getVisibility());
        // The loading text shows a quotation, which begins with a double quote, while the WebView
        // is hidden until the page becomes visible.
        assertTrue(facts.getText().toString().startsWith("\""));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        shadow.getWebViewClient().onPageCommitVisible(webView, "https://touch.facebook.com/groups/1");
        assertEquals(View.INVISIBLE, facts.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void swipeToRefreshReloadsThePage() {
        start();
        webView.loadUrl("https://m.facebook.com/groups/1");
        // The last loaded URL is cleared through reflection, so the assertion below can pass only
        // if the refresh loads the page again.
        ReflectionHelpers.setField(shadow, "lastUrl", null);
        SwipeRefreshLayout swipe = activity.findViewById(main ? R.id.swipe : R.id.genericSwipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals("https://m.facebook.com/groups/1", shadow.getLastLoadedUrl());
    }
}
