/*
 * An activity that shows pages of a mobile social site in a CustomWebView, styled from inherited
 * theme and preference fields, with pull-to-refresh and a loading overlay that shows a random
 * entry from facts while a page starts. Page callbacks inject CSS and scripts, route photo links
 * to PhotoActivity, keep allowed hosts in the WebView and send other links to an in-app viewer or
 * the system. The chrome client handles fullscreen video and file uploads, whose chosen files come
 * back through onActivityResult. Downloads ask for storage permission, then run in
 * DownloadService, which reports progress to DownloadReceiver.
 */
package zennevia.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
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
import java.util.Random;

public class GenericWebViewActivity extends BaseActivity  {

    /**
     * Set once in onCreate from resolveStartUrl and read by onPageStarted to spot the first load
     * of the start page; being static, a later instance of this activity overwrites it.
     */
    public static String currentUrl;
    /**
     * Loading-screen text pool; onPageStarted picks one entry uniformly with
     * random.nextInt(facts.length), so the array must never be empty.
     */
    static String[] facts = {"After Haiti's 2010 earthquake, a man named Evans Monsignac survived for 27 days trapped in the rubble.",
            "As of 2010, there were about 129 million books in publication. So you have plenty of reading choices.",
            "The Zeigarnik effect refers to the way your brain nags your conscious mind when you've started, but haven't finished, a task.",
            "The world's first credit card was the Diner's Club Card, invented in 1949. It was printed on cardboard.",
            "The oldest DNA ever found in the field was extracted from the leg bone of a 700,000-year-old horse.",
            "After the fall of the Roman Empire, handwriting was so widely varied that it couldn't be read across different regions. Charlemagne was the first ruler to codify a font.",
            "Between 2013 and 2015, the percentage of U.S. teens with access to a smartphone increased from 37 percent to 73 percent.",
            "A 2015 study showed that people prefer robots that aren't perfect, and a 2016 study showed that we think a machine is more intelligent when it apologizes for its mistakes.",
            "When wet, human hair can stretch up to 30% longer than it can when it's dry",
            "Mixed-age teams outperform single-age teams due to something called creative abrasion, where team members have lots of different viewpoints.",
            "According to the National Apartment Association, the average apartment size decreased by 8% between 2006 and 2016.",
            " Genetic engineering has led to some bizarre hybrids, like goats that produce spider silk from their udders and a whole slew of glow-in-the-dark critters.",
            "When negotiating, start from a more specific number \u2014 homesellers who listed their houses at $494,500 got closer to their asking price than those who asked for $500,000.",
            "The world's first known sunglasses were developed in China in the 12th century, and had lenses made from smoke-colored quartz.",
            "Male garter snakes will sometimes present as female in order to attract other males, who will provide additional targets to would-be predators.",
            "According to the APA, two of the best ways to improve your self-control is to avoid temptation in the first place, and make a plan for what to do if you encounter it.",
            "Disinfection robots can disinfect an entire room in seconds, usually by bathing it in UV light. They are on the frontline in the war against ebola.",
            "Ancient Egyptians had a very advanced system of mathematics, and were the first known civilization to solve the quadratic equation.",
            "Perfectionism isn't a psychological disorder, but it is strongly associated with anxiety and depression.",
            "In 1679, Swedish anatomist Olaus Rudbeck wrote a treatise claiming that Sweden was the site of Atlantis. It didn't catch on outside his home country.",
            "To change a habit in yourself or others, first, make it a fun change, and second, add an element of surprise \u2014 for example, these piano stairs kept people from using the escalator.",
            "A study of Caucasian people ages 15-20 found that suffering five or more blistering sunburns at a young age led to a 68% increased risk of skin cancer.",
            "If you lined up all of the viruses on Earth, they would stretch 100 million light-years into outer space.",
            "According to the National Sleep Foundation, humans are the only animals that willingly delay sleep (we're also the only animals with access to Netflix).",
            "LASER is actually an acronym for light amplification by stimulated emission of radiation.",
            "When IBM's AI, Watson, competed on Jeopardy, the biggest challenge programmers faced was teaching it to understand questions posed in everyday language.",
            "The Motorola Dynatec was the world's first commercially available mobile phone. It weighed over 1.5 pounds and cost $3,995 when it was released in 1983.",
            "In the UK, it is illegal to eat mince pies on Christmas Day!",
            "Pteronophobia is the fear of being tickled by feathers!", "When hippos are upset, their sweat turns red.",
            "A flock of crows is known as a murder.", "An eagle can kill a young deer and fly away with it.",
            "There is a species of spider called the Hobo Spider.",
            "Movie trailers were originally shown after the movie, which is why they were called \"trailers\".",
            "Recycling one glass jar saves enough energy to watch TV for 3 hours.",
            "95% of people text things they could never say in person.",
            "The Titanic was the first ship to use the SOS signal.",
            "An arctophile is a person who collects, or is very fond of teddy bears.",
            "Pirates wore earrings because they believed it improved their eyesight.",
            "The Twitter bird actually has a name \u00e2\u20ac\u201c Larry.",
            "It snowed in the Sahara desert for 30 minutes on the 18th February 1979.",
            "The average woman uses her height in lipstick every 5 years.", "Cherophobia is the fear of fun.",
            "Human saliva has a boiling point three times that of regular water.",
            "The plastic tip onn the end of a shoelace is called an aglet",
            "Black pepper used to be used in folk medicine, to cure everything from insomnia to toothaches",
            "The biochemical composition of tears is similar to saliva",
            "The dimple at the bottom of a wine bottle is called a punt",
            "Raccoons are thought to be color blind, with one exception: they're well-adapted for seeing the color green",
            "Pit vipers have a special organ that can sense body heat from animals, giving the snake a form of night vision",
            "If you have everything under control, you're not moving fast enough - Mario Andretti",
            "Whatever you are, be a good one. - Abraham Lincoln",
            "At Disneyland, all the plants in Tomorrowland are edible",
            "Mickey Mouse's original name was Mortimer Mouse",
            "The longest cricket match took place in 1939 between England and South Africa, it ended after 14 days with a tie.",
            "It does not matter how slowly you go as long as you do not stop. - Confucius",
            "Being the richest man in the cemetery doesn't matter to me. Going to bed at night saying we've done something wonderful, that's what matters to me. - Steve Jobs",
            "When working towards the solution of a problem it always helps to know the answer",
            "The more you find out about the world, the more opportunities there are to laugh at it. - Bill Nye",
            "He who can, does. He who cannot, teaches. - George Bernard Shaw",
            "My definition of a free society is a society where it is safe to be unpopular. - Adlai E. Stevenson Jr.",
            "Great advances are not produced by systems designed to produce great advances",
            "What a blessing it would be if we could open and shut our ears as easily as we open and shut our eyes! - Georg Christoph Lichtenberg",
            "Once you replace negative thoughts with positive ones you'll start having positive results - Willie Nelson",
            "Change your thoughts and you change your world - Norman Vincent Peale",
            "Those who are free of resentful thoughts surely find peace - Buddha",
            "Don't let others put thoughts into your mind that takes away your self-confidence - Katori Hall",
            "Astronomer Frank Drake made the first official attempt to contact aliens in 1960 when he aimed an 85-foot radio dish at two nearby sun-like stars. He didn't hear anything.",
            "Anxiety disorders are the most commonly diagnosed mental illnesses in the United States, affecting approximately 18% of the population.",
            "The brain has no pain receptors of its own... enabling neurosurgeons to perform some procedures when the patient is awake and able to provide feedback.,The phrase \"crocodile tears\" describes a real phenomenon since crocs really do tend to get watery eyes when they eat.",
            "2017 has seen the introduction of several electric vehicles with a range of more than 100 miles \u00e2\u20ac\u201d the average daily commute in the United States is only 15 miles in each direction.",
            "In 1986, a 53-year-old man died from lack of sleep \u00e2\u20ac\u201d he was only getting one hour a night for about a year.",
            "There's not really any such thing as a \"lie detector.\" Some research shows polygraph tests are right about 65% of the time \u00e2\u20ac\u201d only a little better than guessing.",
            "In 1996 Hong Kong celebrated the New Year with a string of firecrackers long enough to pop for 22 hours.",
            "Genetic engineering has produced numerous animal and vegetable hybrids\u00e2\u20ac\u201dour favorites are a goat that produces spider web proteins instead of milk and a cabbage that makes scorpion venom.",
            "Your batteries are basically never fully charged\u00e2\u20ac\u201dwhat they call \"100%\" is closer to 80% of their maximum capacity. Charging all the way can cause instability.",
            "A day on Mars is 24 hours and 37 minutes, but a year on Mars is about 687 Earth days.",
            "Before the invention of the phonograph there was the phonoautograph, which could record sounds in a visual format but could not play them back.",
            "Sleep might help boost creativity\u00e2\u20ac\u201da 1993 study asked participants to imagine a problem they were facing before bed and half of them reported dreaming up a solution.",
            "The earliest \"drone\" was a 1916 vehicle known as the Aerial Target. It was meant to be a flying torpedo packed with explosives.",
            "Astronauts need to sleep next to a fan. Otherwise the carbon dioxide they exhale will build up around their heads and suffocate them.",
            "The only planet in the Solar System that the Hubble Telescope hasn't photographed besides Earth is Mercury\u00e2\u20ac\u201dthe light from the Sun would damage Hubble's instruments.",
            "NASA's space program has inadvertently led to the invention of many everyday objects including Velcro and handheld vacuum cleaners.",
            "When SpaceX launched its Dragon capsule for the first time it was carrying very special cargo\u00e2\u20ac\u201da wheel of cheese. It's a reference to a Monty Python sketch.",
            "Paper money and coins make up only 8% of all the currency in the world. The rest exists only on computers.Headphones were invented by Nathaniel Baldwin in 1910 who built them in his kitchen then mailed them off for the US Navy to try out."};
    /**
     * Also exposes a counter that every page start resets, and, in legacy mode, a height listener.
     */
    private CustomWebView webView;
    /**
     * True until the first onPageFinished, which uses it to decide canExitOnBack exactly once.
     */
    boolean firstLoad = true;
    /**
     * Set only if the first finished page sits at back-forward index 1; onBackPressed finishes the
     * activity only while this holds and the index is still 1.
     */
    boolean canExitOnBack = false;
    /**
     * Lets the on-this-day polling loop reload just once after the WebView leaves that exact URL,
     * and rearms when the WebView returns to it.
     */
    private boolean navigatedAway;
    private RelativeLayout mainLayout;
    /**
     * fullscreenContainer, customView and customViewCallback are set together in onShowCustomView
     * and cleared in onHideCustomView; a non-null customView means fullscreen video is showing.
     */
    private FrameLayout fullscreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    Random random = new Random();
    /**
     * Stored before the permission check because a granted permission arrives later in
     * onRequestPermissionsResult, which has no URL of its own.
     */
    private String downloadUrl;
    /**
     * Filled in by the media scanner callback after a download and opened by the Snackbar's Open
     * action.
     */
    private Uri downloadedUri;
    TextView loadingText;
    /**
     * Upload callback for the older single-Uri chooser path; at most one of this and
     * filePathCallbacks is set by startFileChooser, and each is nulled once answered.
     */
    protected ValueCallback<Uri> filePathCallback;
    /**
     * Upload callback for the Lollipop-and-later path, which takes an array so that several files
     * can be returned.
     */
    protected ValueCallback<Uri[]> filePathCallbacks;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Compared by exact string equality in the polling loop, so a query string or trailing change
     * counts as having left the page.
     */
    private String onThisDayUrl = "https://m.facebook.com/onthisday";

    /**
     * Must differ from request code 1, which onActivityResult treats as a reload request and which
     * the storage permission request also uses.
     */
    protected int fileChooserRequestCode = 51426;
    /**
     * Any MIME type is offered in the system chooser.
     */
    protected String fileChooserMimeType = "*/*";
    /**
     * Set by resolveStartUrl when the "isfromnotification" extra equals "1"; with finishRequested
     * it makes onDestroy open MainActivity.
     */
    private boolean openedFromNotification = false;
    /**
     * Set just before finish() on a back or home exit, so onDestroy can tell a user exit from any
     * other finish.
     */
    private boolean finishRequested = false;
    /**
     * Cleared by the first page start whose URL contains currentUrl; that start reveals the page
     * at once and arms reloadPending.
     */
    private boolean initialLoadPending = true;
    /**
     * Starts true, so the first page start whose URL contains FeedFragment.baseUrl reveals the
     * page, even before initialLoadPending has cleared.
     */
    private boolean reloadPending = true;
    /**
     * Created here and reused for every download; downloadFile shows it and DownloadReceiver
     * dismisses it when progress reaches 1000.
     */
    ProgressDialog progressDialog;


    /**
     * Builds the screen in order: resolves the start URL, applies theme colors and textures,
     * configures the WebView and its two clients, and loads currentUrl only at the end, after
     * every callback is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_webview_activity);
        progressDialog = new ProgressDialog(this);


        // Below API 23 a global legacy flag is set; it is only ever set here, and later it
        // installs a height listener that reveals the page on every height change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppFlags.legacyMode = true;
        }


        // Must run before the final loadUrl and before any onPageStarted, which compares against
        // currentUrl; it also sets openedFromNotification.
        currentUrl = resolveStartUrl();
        readPreferences();

        //set title text and colors
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Fella");
        }

        // The second alternative implies the first, so the block runs whenever both currentTheme
        // and themeColor2 differ from "normal", whatever navOnly is.
        if ((!currentTheme.equals("normal") || (!currentTheme.equals("normal") && navOnly)) && !themeColor2.equals("normal")) {
            // Texture values 1 to 6 pick a drawable tinted with the theme color; any other value,
            // including 0, gives a flat color bar. For example, texture 3 gives the wall drawable
            // multiplied by currentTheme.
            if (texture > 0 && texture < 7) {
                Drawable background = null;
                switch (texture) {
                    case 1: background = getResources().getDrawable(R.drawable.paper); break;
                    case 2: background = getResources().getDrawable(R.drawable.fabric); break;
                    case 3: background = getResources().getDrawable(R.drawable.wall); break;
                    case 4: background = getResources().getDrawable(R.drawable.bricks); break;
                    case 5: background = getResources().getDrawable(R.drawable.noname); break;
                    case 6: background = getResources().getDrawable(R.drawable.iu); break;
                }
                if (background != null) {
                    // MULTIPLY keeps the texture's shading while tinting it; currentTheme must be
                    // a string Color.parseColor accepts, such as "#RRGGBB", since nothing here
                    // catches a parse failure.
                    background.setColorFilter(Color.parseColor(currentTheme), PorterDuff.Mode.MULTIPLY);
                    getSupportActionBar().setBackgroundDrawable(background);
                }
            } else {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(
                                Color.parseColor(
                                        currentTheme)));
            }




            // Status and navigation bar colors can only be set from Lollipop on, so older devices
            // keep the default bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(themeColor2));
                getWindow().setNavigationBarColor(Color.parseColor(themeColor2));
            }

        }
        // Runs before any page loads, ahead of injectPageStyles, which reads injectedCss and
        // headerCss.
        buildCss();

        webView = (CustomWebView) findViewById(R.id.genericWebview);

        // With a theme and navOnly set, the layout and WebView backgrounds take the theme color,
        // so the area behind the page matches the bar.
        if (!currentTheme.equals("normal") && navOnly) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.genericActivity);
            layout.setBackgroundColor(Color.parseColor(currentTheme));
            webView.setBackgroundColor(Color.parseColor(currentTheme));
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.genericSwipe);
        // An unparsable theme string makes the refresh spinner fall back to black instead of
        // throwing.
        if (!currentTheme.equals("normal")) {
            try {
                swipeRefresh.setColorSchemeColors(Color.parseColor(currentTheme));
            } catch (Exception e) {
                swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
            }
        }
        // Pulling down reloads the current URL; the spinner stops in showPage, which the new
        // load's page callbacks call.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        // Hidden until onPageStarted shows a fact; showPage hides it again.
        loadingText = (TextView) findViewById(R.id.loadingTextView);
        loadingText.setVisibility(View.INVISIBLE);


        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript must stay enabled, because the style, photo-link and video scripts are all
        // injected through javascript: URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        // File URLs are refused while content URIs stay readable.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setTextZoom(textZoom);
        // When blockImages is set, images are not fetched automatically.
        webView.getSettings().setLoadsImagesAutomatically(!blockImages);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The URL is kept in downloadUrl, because downloadWithPermissionCheck may have to wait for
        // the permission dialog before starting.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                downloadUrl = url;
                downloadWithPermissionCheck();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // When blockAudio is on, a request whose URL extension is m4a and whose URL holds
                // the checked host substring is answered with the "test" asset, served with the
                // m4a MIME type. If that asset can't be opened, the request loads normally.
                // getFileExtensionFromUrl gives an empty string for URLs without an extension, so
                // those never match.
                if(blockAudio && MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString()).equals("m4a")) {
                    if(request.getUrl().toString().contains("fbcdn")) {
                        try {
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
                            return new WebResourceResponse(mimeType, "UTF-8", getResources().getAssets().open("test"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Only the first finished page decides canExitOnBack; each finished page then reveals
            // the WebView through showPage.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (firstLoad) {
                    if (webView.copyBackForwardList().getCurrentIndex() == 1) {
                        canExitOnBack = true;
                    }
                    firstLoad = false;
                }
                showPage();
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // A full-size photo resource opens PhotoActivity, and the WebView stops and steps
                // back, so the photo page is not left in history.
                if (url.contains("/photo/view_full_size/")) {
                    startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra(
                            "url", url));
                    webView.stopLoading();
                    webView.goBack();
                }
                // On post pages the photo containers are wrapped in marker links on each resource
                // load, so images that load late are wrapped as well.
                if (webView.getUrl() != null) {
                    if (webView.getUrl().contains("/posts/")) {
                        injectPhotoLinkScript();
                    }
                }
                // Styles are injected on every resource load so that newly loaded content picks
                // them up; each call appends another style element to the page.
                injectPageStyles();

                super.onLoadResource(view, url);
            }

            // Reveals the page as soon as its content is first drawn instead of waiting for
            // onPageFinished; the platform only calls this on API 23 and later.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);


                showPage();
            }




            // Runs at each navigation: it resets the WebView counter, shows a fact overlay if
            // enabled, refreshes the theme, starts the spinner, settles the pending-reveal flags
            // and, on the on-this-day page, starts a polling loop.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.counter = 0;
                if (showFacts) {
                    // The fact is wrapped in double quotes; if nextInt returns 0, the first entry
                    // is shown quoted.
                    String text = "\"" + facts[random.nextInt(facts.length)] + "\"";
                    loadingText.setText(text); // Sets the text
                    loadingText.setVisibility(View.VISIBLE);
                    // The WebView stays hidden behind the fact until showPage makes it visible.
                    webView.setVisibility(View.INVISIBLE);
                }
                // Re-reading the theme at every page start means a theme change made while this
                // activity is open applies at the next navigation.
                currentTheme = themePrefs.getString("zennevia.app.theme",
                        "normal");

                if (!currentTheme.equals("normal")) {
                    try {
                        swipeRefresh.setColorSchemeColors(Color.parseColor(currentTheme));
                    } catch (Exception e) {
                        swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                    }
                }
                swipeRefresh.setRefreshing(true);
                if (initialLoadPending) {
                    // Matching uses contains, so a start URL with extra query parameters still
                    // counts as the first load of currentUrl.
                    if (url.contains(currentUrl)) {
                        initialLoadPending = false;
                        showPage();
                        reloadPending = true;
                    }
                }
                // The non-short-circuit & still evaluates both sides; the result equals &&, since
                // both are plain booleans.
                if (reloadPending & url.contains(FeedFragment.baseUrl)) {
                    showPage();
                    reloadPending = false;
                }
                // The runnable re-posts itself every 500 ms with no stop condition, and every page
                // start whose URL contains the on-this-day path schedules one more such loop.
                if (url.contains("/onthisday")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && webView.getUrl() != null) {
                                // While the WebView is off the exact on-this-day URL, it reloads
                                // once and sets navigatedAway; back on that URL, the else branch
                                // clears the flag.
                                if (!onThisDayUrl.equals(webView.getUrl())) {
                                    if (!navigatedAway) {
                                        reloadPage();
                                        navigatedAway = true;
                                    }
                                } else if (webView.getUrl().contains(onThisDayUrl)) {
                                    navigatedAway = false;
                                }
                            }
                            handler.postDelayed(this, 500);
                        }
                    }, 500);
                }
                super.onPageStarted(view, url, favicon);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.contains("fella_start://")) {
                        url = url.replace("fella_start://", "");
                        startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra(
                                "url", url));
                        return true;
                    }
                    if (url != null) {
                        // Link-shim prefixes and tracking parameters are stripped before the host
                        // is checked, so a wrapped outbound link is judged by its target.
                        url = rewriteUrl(url);
                    }
                    // Hosts ending in one of these suffixes stay in this WebView (false lets it
                    // load). Others are either opened as photos or handed off, and the WebView
                    // never loads them.
                    if (Uri.parse(url).getHost().endsWith("facebook.com") || Uri.parse(url).getHost().endsWith("*.facebook.com") || Uri.parse(url).getHost().endsWith("akamaihd.net") || Uri.parse(url).getHost().endsWith("newsroom.fb.com") || Uri.parse(url).getHost().endsWith("ad.doubleclick.net") || Uri.parse(url).getHost().endsWith("sync.liverail.com") || Uri.parse(url).getHost().endsWith("cdn.fbsbx.com") || Uri.parse(url).getHost().endsWith("lookaside.fbsbx.com")) {
                        return false;
                    } else {
                        // A CDN image opens in PhotoActivity; if the previous history entry is a
                        // photo.php page, the WebView goes back past it.
                        if (url.contains("fbcdn.net")) {
                            startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra(
                                    "url", url));
                            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                            int currentPageIndex = webBackForwardList.getCurrentIndex();
                            if(currentPageIndex > 0) {
                                String preUrl = webBackForwardList.getItemAtIndex(currentPageIndex - 1).getUrl();
                                if(preUrl.contains("/photo.php?fbid")) webView.goBack();
                            }
                            return true;
                        } else {
                            // With openInExternalBrowser off, links open in the in-app
                            // externalWebView activity; otherwise an ACTION_VIEW intent lets
                            // another app handle them.
                            if (!openInExternalBrowser) {
                                Intent intent = new Intent(GenericWebViewActivity.this, externalWebView.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                return true;
                            } else {
                                // Otherwise allow the OS to handle them such as mailto links
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }

                        }
                    }
                } catch (NullPointerException e) {
                    // Any NullPointerException, such as from a URL whose host is null, cancels the
                    // navigation without opening anything.
                    return true;
                }
            }

            String rewriteUrl(String url) {
                return stripTrackingParams(url);
            }

            // replace strips the listed redirect prefixes as literals, while replaceAll uses
            // regexes: "&h=" or "?acontext=" drops everything from there to the end, and
            // "&SharedWith=" only removes those characters. For example, a shim URL whose prefix
            // is followed by target T and "&h=abc" becomes just T, still percent-encoded, since
            // nothing is decoded.
            private String stripTrackingParams(String url) {
                return url.replace("http://lm.facebook.com/l.php?u=", "")
                        .replace("https://m.facebook.com/l.php?u=", "")
                        .replace("http://0.facebook.com/l.php?u=", "")
                        .replace("https://lm.facebook.com/l.php?u=", "")
                        .replaceAll("&h=.*", "")
                        .replaceAll("\\?acontext=.*", "")
                        .replaceAll("&SharedWith=", "");
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            // These wrap-content parameters are shared by the fullscreen container and the video
            // view; decorView is taken once, when the client is built.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            View decorView = getWindow().getDecorView();


            @SuppressWarnings("deprecation")
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // Only one custom view at a time: a second request is refused at once through its
                // own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // mainLayout is kept in a field, because setContentView below swaps it out and
                // onHideCustomView has to restore it.
                mainLayout = (RelativeLayout)findViewById(R.id.genericActivity);
                mainLayout.setVisibility(View.GONE);

                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // Sticky immersive mode exists only from KitKat, so older devices get plain
                // fullscreen flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);

                fullscreenContainer = new FrameLayout(getApplicationContext());

                fullscreenContainer.setLayoutParams(layoutParams);
                fullscreenContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(layoutParams);

                fullscreenContainer.addView(view);
                customView = view;
                customViewCallback = callback;

                fullscreenContainer.setVisibility(View.VISIBLE);

                // Keeps the screen on while the fullscreen video view is attached.
                customView.setKeepScreenOn(true);
                setContentView(fullscreenContainer);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onHideCustomView() {
                // The layout flags are reset before the null check, so the system bars return even
                // if no custom view was showing.
                super.onHideCustomView();

                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);

                if (customView == null) return;

                customView.setVisibility(View.GONE);

                fullscreenContainer.removeView(customView);
                customView = null;
                fullscreenContainer.setVisibility(View.GONE);
                // Tells the WebView that the custom view is gone before the normal layout is put
                // back as the content view.
                customViewCallback.onCustomViewHidden();

                mainLayout.setVisibility(View.VISIBLE);
                setContentView(mainLayout);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every requesting origin is allowed, without the choice being remembered.
                callback.invoke(origin, true, false);
            }

            // These openFileChooser overloads are not part of the public WebChromeClient API,
            // hence no @Override; they all end in startFileChooser with a single-Uri callback,
            // ignoring acceptType and capture.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
                startFileChooser(uploadMessage, null, false);
            }

            // Returning true promises the WebView that filePathCallback will be answered, which
            // onActivityResult or a later startFileChooser does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

                boolean allowMultiple = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Multiple selection is offered only when the page asks for
                    // MODE_OPEN_MULTIPLE.
                    allowMultiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                }
                startFileChooser(null, filePathCallback, allowMultiple);
                return true;
            }

        });
        // In legacy mode every height change of the WebView reveals the page, covering the case
        // where no page callback would reveal it.
        if (AppFlags.legacyMode) {
            webView.setWebViewHeightListener(
                    new WebViewHeightListener() {
                        @Override
                        public void onHeightChanged() {
                            showPage();
                        }
                    });
        }
        webView.loadUrl(currentUrl);
    }


    /**
     * The single reveal step shared by the page callbacks, pull-to-refresh and the legacy height
     * listener: stops the spinner, reapplies styles, hides the fact and shows the WebView. Calling
     * it again is harmless.
     */
    private void showPage() {
        swipeRefresh.setRefreshing(false);
        injectPageStyles();
        if (showFacts) {
            loadingText.setVisibility(View.INVISIBLE);
        }
        webView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Request code 1 with RESULT_OK only reloads the page. Chooser results go to whichever upload
     * callback is waiting, which is then nulled so it is answered once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                reloadPage();
                return;
            }
        }

        if (requestCode != fileChooserRequestCode) return;
        if (resultCode == RESULT_OK) {
            if (data == null) return;

            // The single-Uri callback receives data.getData() as it is.
            if (filePathCallback != null) {
                //Android 4.x - below 5.0
                filePathCallback.onReceiveValue(data.getData());
                filePathCallback = null;
            } else if (filePathCallbacks != null) {
                //android 5.0+
                Uri[] uris = null;
                try {
                    // A single pick arrives as the data string. A multiple pick arrives as clip
                    // data: for example, three chosen files give an array of length 3. If neither
                    // is present, the callback receives null.
                    if (data.getDataString() != null) {
                        uris = new Uri[]{Uri.parse(data.getDataString())};
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (data.getClipData() != null) {
                                final int numSelectedFiles = data.getClipData().getItemCount();
                                uris = new Uri[numSelectedFiles];
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    uris[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                filePathCallbacks.onReceiveValue(uris);
                filePathCallbacks = null;
            }
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            } else if (filePathCallbacks != null) {
                filePathCallbacks.onReceiveValue(null);
                filePathCallbacks = null;
            }
        }
    }

    /**
     * Precedence: a "url" extra wins, then the intent's data URI with the desktop forms of the
     * site host swapped for the mobile host, then the mobile site root.
     */
    private String resolveStartUrl() {
        //Set the url to the intent extra given URL. if none was supplied, load regular facebook.
        //noinspection SimplifiableIfStatement
        if (getIntent() != null) {
            if (getIntent().getStringExtra(
                    "url") != null) {
                // The notification flag is read only alongside a "url" extra, so opening from a
                // data URI never sets it.
                if (getIntent().getStringExtra("isfromnotification") != null) {
                    if (getIntent().getStringExtra("isfromnotification").equals("1")) {
                        openedFromNotification = true;
                    }
                }
                return getIntent().getStringExtra(
                        "url");
            } else if (getIntent().getData() != null) {
                String url = getIntent().getData().toString();
                if (getIntent().getData().toString().contains("https://www.facebook.com")) {
                    url = url.replace("https://www.facebook.com", "https://m.facebook.com");
                }
                if (getIntent().getData().toString().contains("https://facebook.com")) {
                    url = url.replace("https://facebook.com", "https://m.facebook.com");
                }
                return url;
            } else {
                return "https://m.facebook.com/";
            }
        } else {
            return "https://m.facebook.com/";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from downloadWithPermissionCheck; a grant starts the download saved
        // in downloadUrl, and a denial only shows a toast.
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startDownload();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Without storage write permission, this only asks for it, and the download then starts from
     * onRequestPermissionsResult; with permission, it starts at once.
     */
    private void downloadWithPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

        } else {
            startDownload();
        }
    }

    private void startDownload() {
        downloadFile(downloadUrl);
    }

    /**
     * Reloads by loading the current URL again, which runs the page callbacks and so the style
     * injection; it does nothing while the WebView has no URL.
     */
    private void reloadPage() {
        if (webView.getUrl() != null) {
            webView.loadUrl(webView.getUrl());
        }
    }

    private void injectPhotoLinkScript() {
        // Each element with class _i81 is wrapped in an anchor whose href is its image's source
        // plus the marker, so a tap reaches the marker branch of shouldOverrideUrlLoading.
        webView.loadUrl("javascript:(function() {var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);wrap.appendChild(target)}})()");
    }

    private void injectPageStyles() {
        // headerCss is the default extra CSS; on the share and profile-intro edit pages it is
        // replaced, not extended, by a zero header margin.
        String css = headerCss;

        if (webView.getUrl() != null) {
            //Fix header position in send page
            if (webView.getUrl().contains("https://m.facebook.com/sharer.php")) {
                css = "#header{margin-top:0px}";
            }
            if (webView.getUrl().contains("https://m.facebook.com/profile/intro/edit/")) {
                css = "#header{margin-top:0px}";
            }
            // The CSS goes inside a single-quoted JavaScript string, so injectedCss and headerCss
            // must not contain an unescaped single quote or newline. The script also repeats the
            // photo-link wrapping and starts a 500 ms interval that clears controlslist on every
            // video element.
            webView.loadUrl("javascript:(function() {var css = '" +
                    injectedCss + css
                    +
                    "',\n    head = document.head || document.getElementsByTagName('head')[0],\n    style = document.createElement('style');\n\nstyle.type = 'text/css';\nif (style.styleSheet){\n  style.styleSheet.cssText = css;\n} else {\n  style.appendChild(document.createTextNode(css));\n}\n\nhead.appendChild(style);var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);wrap.appendChild(target)}var videoDownload = setInterval(function(){if (document.getElementsByTagName('video').length>0) {\n    for (i=0; i<document.getElementsByTagName('video').length; i++){\n        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n    }\n} }, 500);})()");
        }
    }

    @Override
    public void onBackPressed() {
        // Exit only when the history index is 1 and canExitOnBack was set. For example, a start
        // page reached after one redirect gives entries [redirect, page] at index 1, so back
        // finishes. At index 0 with no history, nothing happens.
        if (webView.copyBackForwardList().getCurrentIndex() == 1 && canExitOnBack) {
            // finishRequested is set before finish() so that onDestroy sees it.
            finishRequested = true;
            onBackExit();
            finish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button always ends the activity, with the same exit steps as a final back
                // press.
                finishRequested = true;
                onBackExit();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing skips destruction for configuration changes, so MainActivity opens only when
        // a notification-opened screen is closed by the user.
        if (isFinishing())
        {
            if (openedFromNotification && finishRequested) {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        super.onDestroy();
    }

    /**
     * An upload callback still waiting from an earlier chooser is answered with null first, so no
     * callback is left pending; then the new ones are stored, one of them null, and any openable
     * file is requested.
     */
    @SuppressLint("NewApi")
    protected void startFileChooser(ValueCallback<Uri> filePathCallback,
                                    ValueCallback<Uri[]> filePathCallbacks,
                                    boolean allowMultiple) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        if (this.filePathCallbacks != null) {
            this.filePathCallbacks.onReceiveValue(null);
        }
        this.filePathCallbacks = filePathCallbacks;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_ALLOW_MULTIPLE is only added from JELLY_BEAN_MR2, so older choosers return a
        // single file.
        if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.setType(fileChooserMimeType);

        startActivityForResult(Intent.createChooser(i, "Choose a file"), fileChooserRequestCode);
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadFile(String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        startService(intent);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

    /**
     * Takes DownloadService updates: UPDATE_PROGRESS results carry an optional message, and
     * progress 1000 means the file is done.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                String text = resultData.getString("progresstext");
                if (text != null) {
                    progressDialog.setMessage(text);
                }
                // On completion, the file at "abspath" is handed to the media scanner, and a
                // Snackbar offers to open it. downloadedUri is filled in only when the scan
                // completes.
                if (progress == 1000) {
                    progressDialog.dismiss();

                    String absoluteFilePath = resultData.getString("abspath");
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{absoluteFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            downloadedUri = uri;
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                    // The Snackbar is anchored to the first child of the content view, which is
                    // the WebView layout or the fullscreen container.
                    Snackbar snackbar = Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                    downloadedUri));
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }
}
