package zennevia.app;

/** Told by CustomWebView when a page's content first has a height. */
public interface WebViewHeightListener {
    void onHeightChanged();
}
