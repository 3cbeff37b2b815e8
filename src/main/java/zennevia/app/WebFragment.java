/*
 * Hosts the app's main WebView in a fragment. It configures the view from MainActivity's static
 * flags, keeps navigation to an allowlist of hosts inside the view, and sends other links to
 * PhotoActivity, externalWebView or a browser. Page lifecycle callbacks drive a swipe-refresh
 * spinner and an optional quote overlay, and they repeatedly inject CSS and image-wrapping
 * JavaScript; showWebView is the shared step that ends a load. File inputs, downloads and
 * fullscreen video are bridged to Android: chooser results return in onActivityResult, and
 * downloads pass a storage permission check before going to DownloadService, whose progress comes
 * back through DownloadReceiver.
 */
package zennevia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class WebFragment extends Fragment {
    /**
     * Static, so it always refers to the view inflated by the most recent onCreateView call of any
     * instance.
     */
    static CustomWebView webView;
    private String downloadUrl;
    ProgressDialog progressDialog;
    private Uri downloadedUri;
    private SwipeRefreshLayout swipeRefresh;

    private String themeColor;
    private SharedPreferences prefs;
    /**
     * Pre-Lollipop single-file callback; startFileChooser replaces it, and onActivityResult
     * answers it once and then clears it.
     */
    protected ValueCallback<Uri> uploadMessage;
    /**
     * Lollipop-and-later callback, which may receive several URIs. It follows the same one-shot
     * lifecycle as uploadMessage.
     */
    protected ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Request code that lets onActivityResult tell chooser results apart from request code 1,
     * which triggers a reload.
     */
    protected int FILE_CHOOSER_REQUEST = 51426;
    /**
     * MIME filter for the chooser intent; the acceptType parameters of openFileChooser shadow this
     * field and do not change it.
     */
    protected String acceptType = "*/*";

     TextView loadingText;


    /**
     * Together with messagesPending, this makes the first visit to the messages URL reveal the
     * page at load start instead of at load finish; see onPageStarted.
     */
    private boolean firstLoad = true;
    private boolean messagesPending = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 here comes from an activity result; the same number in
        // onRequestPermissionsResult is the storage permission, which arrives through a different
        // callback.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPage();
            }
        }

        else if (requestCode == FILE_CHOOSER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                if ( intent != null ) {
                    // Only one of the two callbacks is set at a time, because startFileChooser
                    // receives null for the other.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(intent.getData());
                        uploadMessage = null;
                    } else if (uploadMessageArray != null) {
                        Uri[] result = null;
                        try {

                            // A single pick arrives as the intent's data; multiple picks arrive as
                            // ClipData with no data string.
                            if (intent.getDataString() != null)

                                result = new Uri[]{Uri.parse(intent.getDataString())};

                            else {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (intent.getClipData() != null) {
                                        // Sized to the clip count. If reading an item throws, the
                                        // loop stops and the remaining slots stay null.
                                        result = new Uri[intent.getClipData().getItemCount()];
                                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {

                                            try {
                                                result[i] = intent.getClipData().getItemAt(i).getUri();
                                            } catch (Exception e) {
                                                break;
                                            }

                                        }
                                    }
                                }

                            }

                        } catch (Exception e) {

                        }
                        // The result is null when neither data nor clip data was present; the
                        // WebView then treats it as no file chosen.
                        uploadMessageArray.onReceiveValue(result);
                        uploadMessageArray = null;
                    }
                }
            } else {
                // On cancel, the callback is still answered with null so the page can open its
                // file input again.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                } else if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(null);
                    uploadMessageArray = null;
                }
            }

        }

    }



    private FrameLayout fullscreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private DrawerLayout drawerLayout;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment, container, false);

        progressDialog = new ProgressDialog(getActivity());
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe);
        // Mode 0 is MODE_PRIVATE. The stored theme is either "normal" or a colour string for
        // Color.parseColor.
        prefs = getActivity().getSharedPreferences(getString(R.string.themekey), 0);
        themeColor = prefs.getString("zennevia.app.theme", "normal");
        if (!themeColor.equals("normal")) {
            try {
                // parseColor throws on an unrecognised string, so a bad stored value falls back to
                // black.
                swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
            }
            catch (Exception e) {
                swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
            }
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads the current URL; the spinner is cleared again by
                // showWebView.
                reloadPage();
            }
        });

        loadingText = (TextView) root.findViewById(R.id.loadingTextView);

        // Stays hidden until onPageStarted shows a quote, which happens only when thoughtsFacts is
        // set.
        loadingText.setVisibility(View.INVISIBLE);


        webView = (CustomWebView) root.findViewById(R.id.webView);


        // Background tinting is skipped when the theme applies only to navigation.
        if (!MainActivity.themeColor.equals("normal") && !MainActivity.onlyNav) {

            RelativeLayout relativeLayout = (RelativeLayout) root.findViewById(R.id.root_frag);
            relativeLayout.setBackgroundColor(Color.parseColor(themeColor));
            webView.setBackgroundColor(Color.parseColor(themeColor));
        }


        // These settings read MainActivity's static flags once, when the view is created, so later
        // flag changes take effect only after the view is recreated.
        webView.getSettings().setGeolocationEnabled(MainActivity.locationEnabled);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setTextZoom(MainActivity.textZoom);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadsImagesAutomatically(!MainActivity.blockImages);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, a desktop Chrome user-agent string is sent instead of the default
            // mobile one.
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                // The URL is kept in a field because the permission request may finish
                // asynchronously in onRequestPermissionsResult before startDownload reads it.
                downloadUrl = url;
                checkStoragePermission();

            }
        });


        webView.setWebViewClient(new WebViewClient() {


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // When audio blocking is on, m4a requests whose URL contains fbcdn are answered
                // with the bundled asset named test instead of the network response. For example,
                // a path ending in clip.m4a yields the extension m4a.
                if (MainActivity.audioBlocked) {
                    if (MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString()).equals("m4a")) {
                        if (request.getUrl().toString().contains("fbcdn")) {
                            try {
                                String mimeType = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension("m4a");
                                return new WebResourceResponse(mimeType, "UTF-8", getActivity().getAssets().open("test"));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request falls through to the
                                // normal network load below.
                                e.printStackTrace();
                            }
                        }
                    }

                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Reveals the page and stops the spinner once loading completes.
                showWebView();
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource a page loads, so styles are injected many times per
                // page, not once.
                injectStyles();
                if (url.contains("/photo/view_full_size/")) {
                    startActivity(new Intent(getActivity(), PhotoActivity.class)
                            .putExtra("url", url));
                    // Stopping and going back keeps the WebView on the page the user came from
                    // while PhotoActivity shows the image.
                    webView.stopLoading();
                    webView.goBack();
                }

                // Image wrapping is applied only while the current page URL contains /posts/.
                if (webView.getUrl() != null && webView.getUrl().contains("/posts/")) injectImageWrappers();


                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url){
                super.onPageCommitVisible(view, url);
                // Called (API 23+) when the new page first becomes visible, which is usually
                // earlier than onPageFinished, so the content is revealed sooner.
                showWebView();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.counter = 0;

                // The quote index is drawn from 0 to quotes.length - 1. The WebView is hidden
                // behind the quote until showWebView runs.
                if(MainActivity.thoughtsFacts) {
                    String quote = ("\"" + MainActivity.quotes[MainActivity.random.nextInt(MainActivity.quotes.length)] + "\"");


                    loadingText.setText(quote);
                    loadingText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }





                // The theme is read again on each navigation, so a colour change applies without
                // recreating the view.
                themeColor = prefs.getString("zennevia.app.theme", "normal");
                if (!themeColor.equals("normal")) {
                    try {
                        swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
                    }
                    catch (Exception e) {
                        swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                    }
                }

                swipeRefresh.setRefreshing(true);


                // Trace from the initial state (firstLoad true, messagesPending true): the first
                // messages URL runs this block and then the next one, leaving both flags false.
                // Later messages URLs run neither block.
                if (firstLoad && url.contains("https://m.facebook.com/messages"))
                {
                    firstLoad = false;
                    showWebView();
                    messagesPending = true;
                }

               if(messagesPending & url.contains("https://m.facebook.com/messages")){

                   showWebView();
                   messagesPending = false;
               }



                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // The marker is appended to image sources by the injected scripts, so a source
                    // S followed by the marker becomes S again after the replace.
                    if (url.contains("fella_start://")) {
                        String startStringRemoved = url.replace("fella_start://", "");
                        Log.d("url", startStringRemoved);
                        startActivity(new Intent(getActivity(), PhotoActivity.class)
                                .putExtra("url", startStringRemoved));
                        return true;
                    }
                    if (url != null) {
                        url = unwrapRedirect(url);
                    }
                    // A URL without a host, such as an opaque scheme, makes getHost return null.
                    // The resulting NullPointerException is caught below, and the link is consumed
                    // without opening anything.
                    if (Uri.parse(url).getHost().endsWith("facebook.com") ||
                            Uri.parse(url).getHost().endsWith("*.facebook.com") ||
                            Uri.parse(url).getHost().endsWith("akamaihd.net") ||
                            Uri.parse(url).getHost().endsWith("ad.doubleclick.net") ||
                            Uri.parse(url).getHost().endsWith("sync.liverail.com") ||
                            Uri.parse(url).getHost().endsWith("cdn.fbsbx.com") ||
                            Uri.parse(url).getHost().endsWith("lookaside.fbsbx.com"))
                    {
                        return false;
                    }
                    else {

                        // CDN image links open in PhotoActivity. If the previous history entry is
                        // a photo.php page, the WebView steps back to it so returning from the
                        // viewer does not land on it again.
                        if (url.contains("fbcdn.net")) {
                            startActivity(new Intent(getActivity(), PhotoActivity.class)
                                    .putExtra("url", url));
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                            if (webBackForwardList.getCurrentIndex() > 0)
                            {
                                int backPageIndex = webBackForwardList.getCurrentIndex() - 1;
                                String backPageURL = webBackForwardList.getItemAtIndex(backPageIndex).getUrl();
                                if(backPageURL.contains("/photo.php?fbid")) webView.goBack();

                            }

                        return true;
                        }
                        else if (!MainActivity.externalBrowser) {

                            Intent intent = new Intent(getActivity(), externalWebView.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                        return true;
                    }
                }

                catch (NullPointerException e) {
                    return true;
                }



            }

            String unwrapRedirect(String inUrl) {
                return stripRedirectParams(inUrl);
            }

           // Removes a known redirect prefix, then cuts everything from &h= or ?acontext= and
           // removes &SharedWith=. For example, prefix + TARGET + &h=TOKEN becomes TARGET. The
           // target is not percent-decoded.
           private String stripRedirectParams(String urlString) {
                urlString = urlString.replace("http://lm.facebook.com/l.php?u=", "");
                urlString = urlString.replace("https://m.facebook.com/l.php?u=", "");
                urlString = urlString.replace("http://0.facebook.com/l.php?u=", "");
                urlString = urlString.replace("https://lm.facebook.com/l.php?u=", "");

                urlString = urlString.replaceAll("&h=.*", "");
                urlString = urlString.replaceAll("\\?acontext=.*", "");
                urlString = urlString.replaceAll("&SharedWith=", "");
                return urlString;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {


            FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Captured when the client is built in onCreateView, while the fragment is attached to
            // its activity.
            View decorView = getActivity().getWindow().getDecorView();

            @Override

            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // If a view already exists then immediately terminate the new one
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The drawer layout is hidden and then replaced as the activity's content view by
                // the black container; onHideCustomView reverses this.
                drawerLayout = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
                drawerLayout.setVisibility(View.GONE);

                // These flags hide the status and navigation bars. From KitKat on, immersive
                // sticky keeps them hidden after the user swipes them back.
                int fullscreenUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    fullscreenUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                decorView.setSystemUiVisibility(fullscreenUiFlags);
                fullscreenContainer = new FrameLayout(getActivity());
                fullscreenContainer.setLayoutParams(fullscreenParams);
                fullscreenContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(fullscreenParams);
                fullscreenContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                fullscreenContainer.setVisibility(View.VISIBLE);
                customView.setKeepScreenOn(true);
                getActivity().setContentView(fullscreenContainer);
            }
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // System UI is reset before the null check, so the bars return even if no custom
                // view was recorded.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                if (customView == null) return;

                customView.setVisibility(View.GONE);
                // Remove custom view
                fullscreenContainer.removeView(customView);
                customView = null;
                // Hide container
                fullscreenContainer.setVisibility(View.GONE);
                // Call custom view callback
                customViewCallback.onCustomViewHidden();
                // Restore the drawer layout
                drawerLayout.setVisibility(View.VISIBLE);
                // Setting the drawer layout as content again works only because onShowCustomView
                // stored it in drawerLayout.
                getActivity().setContentView(drawerLayout);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted only to the origins isFacebookOrigin accepts. The last
                // argument false means the decision is not retained, so the page is asked again
                // next time.
                callback.invoke(origin, isFacebookOrigin(origin), false);
            }

            // Requires the https scheme and either an exact host match or a host ending in
            // .facebook.com. An https m.facebook.com origin passes; an http one fails, and so does
            // a host that merely ends in facebook.com without a preceding dot.
            private boolean isFacebookOrigin(String origin) {
                if (origin == null) return false;
                Uri originUri = Uri.parse(origin);
                String host = originUri.getHost();
                if (host == null || !"https".equalsIgnoreCase(originUri.getScheme())) return false;
                host = host.toLowerCase();
                return host.equals("facebook.com") || host.endsWith(".facebook.com");
            }
            //handling input[type="file"] requests
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null);
            }

            //handling input[type="file"] requests
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            //handling input[type="file"] requests
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                startFileChooser(uploadMsg, null, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that filePathCallback will be invoked later,
                // from onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startFileChooser(null, filePathCallback, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                    return true;
                }
                return false;
            }
        });

        // In legacy mode, a change in content height also counts as the page being ready to show.
        if (AppFlags.legacyMode) {
            webView.setWebViewHeightListener(new WebViewHeightListener() {
                @Override
                public void onHeightChanged() {
                    showWebView();
                }
            });
        }
        return root;
    }

    /**
     * Called from several callbacks during one load; each step only sets a state, so repeated
     * calls are harmless apart from reinjecting styles.
     */
    private void showWebView() {
        swipeRefresh.setRefreshing(false);
        injectStyles();
        if (MainActivity.thoughtsFacts) {
            loadingText.setVisibility(View.INVISIBLE);
        }
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array means the request was interrupted, and it is treated as
            // a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startDownload();
            }
            else {
                Toast.makeText(getActivity(), R.string.permission_denied,
                        Toast.LENGTH_SHORT).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkStoragePermission() {
        // Before runtime permissions, this check passes for a manifest permission, so the download
        // starts at once.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        else {
            startDownload();
        }
    }

    private void startDownload() {
        startDownloadService(downloadUrl);
    }

    private void reloadPage() {
        // Loads the current URL again, which also runs onPageStarted and the spinner and quote
        // handling.
        webView.loadUrl(webView.getUrl());
    }

    private void injectImageWrappers() {
        // Wraps each ._i81 container in an anchor whose href is the image source plus the marker,
        // so a tap reaches shouldOverrideUrlLoading, which opens PhotoActivity.
        webView.loadUrl("javascript:(function() {var img_containers=document.querySelectorAll('._i81');"
                        + "for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");"
                        + "var target=img_containers[i];"
                        + "wrap.href=img.src+'fella_start://';"
                        + "target.parentNode.replaceChild(wrap,target);"
                        + "wrap.appendChild(target)}})()");
    }
    private void injectStyles() {

        // The CSS strings are placed inside a single-quoted JavaScript literal, so they must
        // contain no unescaped single quotes or raw newlines. Each call appends another style
        // element and starts another interval timer.
        webView.loadUrl("javascript:(function() {"
                + "var css = '" + MainActivity.injectedCss + MainActivity.hideHeaderCss + "',\n"
                + "    head = document.head || document.getElementsByTagName('head')[0],\n"
                + "    style = document.createElement('style');\n"
                + "\n"
                + "style.type = 'text/css';\n"
                + "if (style.styleSheet){\n"
                + "  style.styleSheet.cssText = css;\n"
                + "} else {\n"
                + "  style.appendChild(document.createTextNode(css));\n"
                + "}\n"
                + "\n"
                + "head.appendChild(style);"
                + "var img_containers=document.querySelectorAll('._i81');"
                + "for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");"
                + "var target=img_containers[i];"
                + "wrap.href=img.src+'fella_start://';"
                + "target.parentNode.replaceChild(wrap,target);"
                + "wrap.appendChild(target)}" + "var videoDownload = setInterval(function(){" + "if (document.getElementsByTagName('video').length>0) {\n"
                + "    for (i=0; i<document.getElementsByTagName('video').length; i++){\n"
                + "        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n"
                + "    }\n} }, 500);"
                + "})()");
    }

    @SuppressLint("NewApi")

    protected void startFileChooser(ValueCallback<Uri> filePathCallback, ValueCallback<Uri[]> filePathCallbackArray, boolean multiple) {

        // Any callback still pending is answered with null before being replaced, so the WebView
        // is never left waiting on an abandoned chooser.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
        }
        this.uploadMessage = filePathCallback;

        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
        }

        this.uploadMessageArray = filePathCallbackArray;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Multiple selection is requested only when the page asked for it and the platform
        // supports EXTRA_ALLOW_MULTIPLE.
        if (multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        intent.setType( acceptType );
        // The result returns through onActivityResult under FILE_CHOOSER_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), FILE_CHOOSER_REQUEST);
    }
    @SuppressLint("StaticFieldLeak")
    private void startDownloadService(String url) {
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.putExtra("url", url);
        // The Handler is bound to the calling thread, so onReceiveResult runs on the main thread
        // and can update the dialog and show the Snackbar.
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        getActivity().startService(intent);
        // The dialog cannot be cancelled; only a progress value of 1000 in DownloadReceiver
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

        /**
         * Receives progress reports from DownloadService and turns the final report into a
         * dismissed dialog, a media scan and a Snackbar with an Open action.
         */
        private class DownloadReceiver extends ResultReceiver {
            public DownloadReceiver(Handler handler) {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Only UPDATE_PROGRESS results are handled; the optional text replaces the dialog
                // message on each report.
                if (resultCode == DownloadService.UPDATE_PROGRESS) {
                    int progress = resultData.getInt("progress"); //get the progress
                    String txt = resultData.getString("progresstext"); //get the progress text
                    if (txt != null) {
                        progressDialog.setMessage(txt);
                    }
                    // A progress value of 1000 is treated as completion, and the result bundle is
                    // then expected to carry the file's absolute path.
                    if (progress == 1000) {
                        progressDialog.dismiss();
                        // "Downloaded" text and "Open" action button
                        String path = resultData.getString("abspath");
                        // Scanning registers the file with the media store. The content URI
                        // arrives asynchronously and is stored in downloadedUri for the Open
                        // action.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        downloadedUri = uri;
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Snackbar snackbar = Snackbar.make(getView(), "Downloaded", Snackbar.LENGTH_LONG);
                        // Open uses whatever downloadedUri holds when it is tapped, which is the
                        // URI set by the scan callback once that has run.
                        snackbar.setAction("Open", new View.OnClickListener() {@Override public void onClick(View view) {startActivity(new Intent(Intent.ACTION_VIEW, downloadedUri));}});
                        snackbar.show();
                    }
                }
            }
        }

    }
