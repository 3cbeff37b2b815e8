/*
 * Runs one download per queued intent on the IntentService worker thread. It opens an HTTP
 * connection to the url extra and streams the body in 8 KB chunks into a file named after the URL
 * in the public Downloads folder. After each chunk it sends a progress Bundle to the
 * ResultReceiver through report. A non-200 response or any IOException deletes the partial file
 * and sends progress 0 with an error text in place of the final message.
 */
package zennevia.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" extra into the public Downloads folder and reports to the "receiver" extra with
 * code 8344: "progress" and "progresstext" as it goes, then "progress" 1000 with "abspath" when done.
 */
public class DownloadService extends IntentService {
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // URLUtil.guessFileName derives the name from the URL alone, since neither a
        // Content-Disposition nor a MIME type is passed; an existing file of that name is
        // overwritten.
        File file = new File(folder, URLUtil.guessFileName(url, null, null));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, a redirect included, is turned into an IOException so it
            // takes the failure path below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length, which keeps the
            // progress below at 0.
            long length = connection.getContentLength();
            folder.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // The percentage is computed as a long before the cast, so 4096 of 8192 bytes
                    // gives 50; the text shows whole kilobytes, so 4096 bytes reads "Downloaded 4
                    // KB".
                    report(receiver, length > 0 ? (int) (total * 100 / length) : 0,
                            "Downloaded " + total / 1024 + " KB", null);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                in.close();
            }
        } catch (IOException e) {
            // Removes the partly written file so no truncated download stays in the folder.
            file.delete();
            report(receiver, 0, "Download failed: " + e.getMessage(), null);
            return;
        }
        // 1000 lies outside the 0 to 100 percentage range, so the receiver can tell completion
        // apart from progress.
        report(receiver, 1000, null, file.getAbsolutePath());
    }

    /**
     * Puts all three keys in every time; the unused text or path goes in as null.
     */
    private void report(ResultReceiver receiver, int progress, String text, String path) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        data.putString("progresstext", text);
        data.putString("abspath", path);
        receiver.send(UPDATE_PROGRESS, data);
    }
}
