/*
 * Reads the user's settings into protected fields and turns them into the CSS that the web screens
 * inject. attachBaseContext swaps in a localized context before anything else runs. A subclass
 * then calls readPreferences, which fills the fields from the default preferences and from a
 * separate theme preferences file. Only after that does it call buildCss, which reads
 * currentTheme, textColor, fontFamily and the other fields to assemble injectedCss and headerCss.
 * Calling buildCss first would find currentTheme and textColor still null. MainActivity copies the
 * results into its static fields.
 */
package zennevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base of every screen: the language from the "app_lang" preference, the closing transition,
 * and the preferences and CSS that both the main screen and the generic web screen use.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Default preferences, opened by readPreferences; the theme values live in themePrefs instead.
     */
    protected SharedPreferences prefs;
    protected boolean blockImages;
    protected boolean showFacts;
    protected boolean locationEnabled;
    protected SharedPreferences themePrefs;
    /**
     * Secondary theme color string, or "normal"; it drives darkerThemeColor and decides whether
     * the main theme color is kept.
     */
    protected String themeColor2;
    protected boolean adsDisabled;
    protected boolean minimalTheme;
    protected boolean openInExternalBrowser;
    protected boolean textSelection;
    protected boolean bottomNavigation;
    protected boolean navOnly;
    /**
     * Starts as the stored text color or "normal"; buildCss rewrites "normal" to white or to an
     * empty string, depending on the branch it takes.
     */
    protected String textColor;
    protected int borderStyle;
    protected int fontFamily;
    protected int textZoom;
    protected int texture;
    /**
     * Main theme color string such as "#3F51B5", or "normal" for the unthemed CSS.
     */
    protected String currentTheme;
    protected boolean hidePeopleYouMayKnow;
    protected boolean hideSuggestedGroups;
    protected boolean blockAudio;
    /**
     * Null until buildCss runs.
     */
    protected String injectedCss;
    protected String headerCss;
    /**
     * The rgba() form of currentTheme at 0.4 alpha, used only by the minimal theme.
     */
    protected String translucentColor;
    protected boolean disableStories;
    /**
     * themeColor2 scaled to 80 percent per channel, packed as an ARGB int.
     */
    protected int darkerThemeColor;

    /**
     * Runs before onCreate, so the localized context is in place when resources are first read.
     * The stored value "fella:sys_def" means follow the device locale; any other value, such as
     * "de" or "pt_BR", is handed to AppFlags.applyLanguage.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sPref = PreferenceManager.
                getDefaultSharedPreferences(newBase);
        String currentLang = sPref.getString("app_lang", "fella:sys_def");
        if (!currentLang.equals("fella:sys_def")) {
            super.attachBaseContext(AppFlags.applyLanguage(newBase, currentLang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Sets the slide animation for the activity transition just started or finished; Android only
     * honors it when called right after finish or startActivity.
     */
    protected void onBackExit() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Fills every preference field and must run before buildCss. Numeric choices are stored as
     * strings, so a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    protected void readPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both counters are written back as "0" every time preferences are read.
        prefs.edit().putString("last_message_count", "0").apply();
        prefs.edit().putString("last_notification_count", "0").apply();
        textZoom = Integer.parseInt(prefs.getString("textzoom", "100"));
        fontFamily = Integer.parseInt(prefs.getString("fontfamily", "6"));
        borderStyle = Integer.parseInt(prefs.getString("border", "5"));

        openInExternalBrowser = prefs.getBoolean("external_browser", false);
        blockImages = prefs.getBoolean("block_load_images", false);
        locationEnabled = prefs.getBoolean("location_enabled", false);
        showFacts = prefs.getBoolean("thoughts_facts", false);
        minimalTheme = prefs.getBoolean("minimalistic_theme", false);
        // Unlike the other switches, ads, people-you-may-know and text selection default to true
        // when never set.
        adsDisabled = prefs.getBoolean("ads_disabled", true);
        textSelection = prefs.getBoolean("text_selection", true);
        hidePeopleYouMayKnow = prefs.getBoolean("hide_people_you_may_know",true);
        disableStories = prefs.getBoolean("stories_disable", false);
        blockAudio = prefs.getBoolean("audio_blk", false);
        hideSuggestedGroups = prefs.getBoolean("hide_suggested_groups",true);
        // Suggested groups are always hidden, regardless of the preference
        hideSuggestedGroups = true;

        // Theme values sit in their own preferences file, named by the themekey string and opened
        // in private mode (0).
        themePrefs = getSharedPreferences(
                getString(R.string.themekey), 0);

        currentTheme = themePrefs.getString("zennevia.app.theme",
                "normal");
        themeColor2 = themePrefs.getString("zennevia.app.theme2",
                "normal");
        texture = themePrefs.getInt("texture",
                0);
        // Color.parseColor throws IllegalArgumentException for "normal" or any non-color text. The
        // catch then leaves darkerThemeColor and translucentColor at their earlier values, which
        // on a fresh activity are 0 and null.
        try {
            // Each channel is scaled by 0.8 and rounded. For "#303F9F", the channels 48, 63 and
            // 159 become 38, 50 and 127, giving #26327F.
            int r = Math.round(Color.red(Color.parseColor(themeColor2)) * 0.8f);
            int g = Math.round(Color.green(Color.parseColor(themeColor2)) * 0.8f);
            int b = Math.round(Color.blue(Color.parseColor(themeColor2)) * 0.8f);
            darkerThemeColor = Color.rgb(Math.min(r,255), Math.min(g,255), Math.min(b,255));

            // For "#3F51B5" this yields "rgba(63,81,181,0.4)".
            translucentColor = "rgba(" + String.valueOf(Color.red(Color.parseColor(currentTheme))) + "," + String.valueOf(Color.green(Color.parseColor(currentTheme))) + "," + String.valueOf(Color.blue(Color.parseColor(currentTheme))) + ",0.4)";
        } catch (Exception e) {
            //no colors being used
        }
        textColor = themePrefs.getString("text_color",
                "normal");
        // A main color without a secondary one is reset to "normal" and saved, so buildCss then
        // takes the unthemed branch.
        if (themeColor2.equals("normal") && !currentTheme.equals("normal")) {
            themePrefs.edit().putString("zennevia.app.theme",
                    "normal").apply();
            currentTheme = themePrefs.getString("zennevia.app.theme",
                    "normal");
        }

        navOnly = prefs.getBoolean("onlyNav",
                false);


        bottomNavigation = prefs.getBoolean("bottom_navigation", false);
    }

    /**
     * Concatenates CSS in a fixed order: base theme or plain rules, text color, video fit, font
     * import in front, border style, then the hide rules. It depends on readPreferences having set
     * every field it reads. It uses String.replaceAll, whose first argument is a regex and whose
     * replacement treats '$' and '\' specially, so substituted values must not contain those
     * characters.
     */
    protected void buildCss() {
        // The theme asset is used only when a main color is set and navOnly is off; otherwise a
        // built-in stylesheet is used.
        if (!currentTheme.equals("normal") && !navOnly) {
            StringBuilder fellaCss = null;
            BufferedReader in = null;
            try {
                // Asset file "material" for the minimal theme, "fella" otherwise.
                String file = "fella";
                if (minimalTheme) {
                    file = "material";
                }
                fellaCss = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(getAssets().open(file)));
                String line;
                while ((line = in.readLine()) != null) {
                    // readLine strips line breaks, so each one is put back to keep the asset's
                    // lines apart.
                    fellaCss.append(line).append('\n');
                }
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The full theme fills "hexreplace" with the main color and "darkshade" with the
            // darker secondary color, then appends the text color rules.
            if (!minimalTheme) {
                injectedCss = fellaCss.toString().replaceAll("hexreplace", currentTheme);

                // Masking with 0xFFFFFF drops the alpha byte, so 0xFF26327F formats as "#26327F".
                injectedCss = injectedCss.replaceAll("darkshade", String.format("#%06X", (0xFFFFFF & darkerThemeColor)));
                // With the full theme, an unset text color becomes white.
                if (textColor.equals("normal")) {
                    textColor = "#ffffff";
                }
                injectedCss = injectedCss + "body{fontreplace}._5-lx,._52jd,._52je,._5rgs,.sf.ios input,.touch ._56cz._56c_,.touch ._5whq,a,abbr,button,div,h1,h3,p,span,textarea{color:colorreplace!important}*{-webkit-tap-highlight-color:transparent;outline:0}";
            } else {
                // The minimal theme fills "lightshade" with the translucent main color and appends
                // only the font placeholder.
                injectedCss = fellaCss.toString().replaceAll("hexreplace", currentTheme);
                injectedCss = injectedCss.replaceAll("lightshade", translucentColor);
                injectedCss = injectedCss + "body{fontreplace}";
            }
        } else {
            // Without a theme, an unset text color becomes an empty string, so colorreplace is
            // filled with nothing.
            if (textColor.equals("normal")) {
                textColor = "";
            }
            injectedCss = "body{fontreplace}._5-lx,._52jd,._52je,._5rgs,.sf.ios input,.touch ._56cz._56c_,.touch ._5whq,a,abbr,button,div,h1,h3,p,span,textarea{color:colorreplace!important}*{-webkit-tap-highlight-color:transparent;outline:0}.touch .mentions-shadow,.touch .mentions-measurer{color:transparent!important}";
        }
        // Applied after every branch; the color placeholder may come from the appended rules or
        // from the asset itself.
        injectedCss = injectedCss.replaceAll("colorreplace", textColor);
        injectedCss = injectedCss + "video{object-fit:contain!important}";

        // Header CSS is the same for every theme and setting.
        headerCss = "#header{margin-top:-47px;border:none!important}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}._59e9._55wr._4g33._400s{display:none!important}";
        //Each case adds a different font

        String font = "";
        // Values 1 to 19, except 6, pick a web font stylesheet; 6 (the default) and anything
        // outside that range leave the font empty.
        switch (fontFamily) {
            case 1:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Roboto\");body{font-family: \"Roboto\", sans-serif!important;}";
                break;
            case 2:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Lato\");body{font-family: \"Lato\", sans-serif!important;}";
                break;
            case 3:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Slabo+27px\");body{font-family: \"Slabo 27px\", serif!important;}";
                break;
            case 4:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Inconsolata\");body{font-family: \"Inconsolata\", monospace!important;}";
                break;
            case 5:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Open+Sans\");body{font-family: \"Open Sans\", sans-serif!important;}";
                break;
            case 6:
                font = "";
                break;
            case 7:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Bitter\");body{font-family: \"Bitter\", serif!important;}";
                break;
            case 8:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Oxygen\");body{font-family: \"Oxygen\", sans-serif!important;}";
                break;
            case 9:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Raleway\");body{font-family: \"Raleway\", sans-serif!important;}";
                break;
            case 10:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Ubuntu\");body{font-family: \"Ubuntu\", sans-serif!important;}";
                break;
            case 11:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Alegreya\");body{font-family: \"Alegreya\", serif!important;}";
                break;
            case 12:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Indie+Flower\");body{font-family: \"Indie Flower\", cursive!important;}";
                break;
            case 13:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Dancing+Script\");body{font-family: \"Dancing Script\", cursive!important;}";
                break;
            case 14:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Gloria+Hallelujah\");body{font-family: \"Gloria Hallelujah\", cursive!important;}";
                break;
            case 15:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Lobster\");body{font-family: \"Lobster\", cursive!important;}";
                break;
            case 16:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Pacifico\");body{font-family: \"Pacifico\", cursive!important;}";
                break;
            case 17:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Shadows+Into+Light\");body{font-family: \"Shadows Into Light\", cursive!important;}";
                break;
            case 18:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Autour+One\");body{font-family: \"Autour One\", cursive!important;}";
                break;
            case 19:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Poiret+One\");body{font-family: \"Poiret One\", cursive!important;}";
        }
        // The font goes in front because CSS ignores an @import that follows other rules.
        injectedCss = font + injectedCss;

        String borderString = "";

        // The default 5 gives "none"; any value other than 1 to 5 fills the placeholder with an
        // empty string.
        switch (borderStyle) {
            case 1:
                borderString = "dotted";
                break;
            case 2:
                borderString = "dashed";
                break;
            case 3:
                borderString = "solid";
                break;
            case 4:
                borderString = "groove";
                break;
            case 5:
                borderString = "none";
                break;
        }
        // The "borderreplace" placeholder can only come from the theme asset, since none of the
        // built-in strings contain it.
        injectedCss = injectedCss.replaceAll("borderreplace", borderString);
        // Each enabled option appends its own display:none rule.
        if (adsDisabled) {
            injectedCss = injectedCss + "article[data-store*=is_sponsored],article[data-xt*=sponsor],article[data-store*=sponsor]{display:none!important;}";
        }
        if (hidePeopleYouMayKnow) {
            injectedCss = injectedCss + "article._d2r{display:none!important;}";
        }
        if (hideSuggestedGroups) {
            injectedCss = injectedCss + "article[data-ft*=ei]{display:none!important;}";
        }
        // Appended whatever the settings are.
        injectedCss = injectedCss + "article._55wo._5rgr._5gh8._35au{display:none!important;}";
        if (textSelection) {
            injectedCss = injectedCss + "a._5msj{display:none!important;}._5rgr{-webkit-user-select:initial!important;}";
        }
        if (disableStories) {
            injectedCss = injectedCss + "#MStoriesTray{display:none!important;}";
        }
    }
}
