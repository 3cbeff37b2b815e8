/*
 * Tests three screens under Robolectric: a photo screen and a browser screen that each show their
 * "url" extra in a WebView, and a download service that fetches a file and reports progress. The
 * screen tests build an activity with the extra, take the first child of its content view as the
 * WebView, and read the shadow's last loaded URL. The download test runs a local HTTP server on a
 * free port and calls onHandleIntent directly with a receiver that collects every report, first
 * for a file the server has and then for one it lacks.
 */
package zennevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** PhotoActivity, externalWebView and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The bound on the parameter means externalWebView is a PhotoActivity subclass, so both
     * screens go through here and both must put their WebView first in the content view.
     */
    private static WebView start(Class<? extends PhotoActivity> screen, String url) {
        ViewGroup content = Robolectric.buildActivity(screen, new Intent().putExtra("url", url)).setup().get()
                .findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void photoScreenShowsThePhotoAndTheBrowserKeepsFollowingLinks() {
        assertEquals("https://scontent.fbcdn.net/p.jpg", shadowOf(start(PhotoActivity.class, "https://scontent.fbcdn.net/p.jpg")).getLastLoadedUrl());
        WebView browser = start(externalWebView.class, "https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(browser).getLastLoadedUrl());
        // Returning false lets the WebView itself follow the link, so the browser screen stays on
        // any site.
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://example.com/b"));
    }

    private static List<Bundle> download(String url) {
        final List<Bundle> reports = new ArrayList<>();
        // A receiver built with a null handler runs onReceiveResult on the sending thread. The
        // reports are therefore all in the list once onHandleIntent returns, and any report with
        // another result code fails the test at once.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(8344, resultCode);
                reports.add(resultData);
            }
        };
        Robolectric.buildService(DownloadService.class).create().get()
                .onHandleIntent(new Intent().putExtra("url", url).putExtra("receiver", receiver));
        return reports;
    }

    @Test
    public void downloadServiceSavesTheFileToDownloadsOrReportsTheFailure() throws Exception {
        // The body is 20000 bytes, larger than a trivial buffer. Each byte holds its index cut to
        // 8 bits, so a dropped or reordered chunk would change the file contents.
        final byte[] body = new byte[20000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 takes any free port, and the real one is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            List<Bundle> reports = download(site + "/files/report.pdf");
            Bundle done = reports.get(reports.size() - 1);
            assertEquals(1000, done.getInt("progress"));
            File file = new File(done.getString("abspath"));
            // The saved file is named after the last URL segment, report.pdf, in the public
            // Downloads folder.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf"), file);
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertTrue(reports.get(0).getString("progresstext") != null);

            // No context is registered for this path, so the server's default handler answers with
            // an error status. The download must then fail without any report reaching progress
            // 1000.
            reports = download(site + "/files/missing.pdf");
            assertFalse(reports.isEmpty());
            for (Bundle report : reports) {
                assertNotEquals(1000, report.getInt("progress"));
            }
            assertTrue(reports.get(0).getString("progresstext").contains("failed"));
        } finally {
            server.stop(0);
        }
    }
}
