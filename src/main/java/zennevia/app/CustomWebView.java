package zennevia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The screens' WebView. Where onPageCommitVisible is missing, it tells its WebViewHeightListener
 * when the page's content first gets a height after a page start; the screens reset counter then.
 */
public class CustomWebView extends WebView {
    int counter;
    private WebViewHeightListener heightListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWebViewHeightListener(WebViewHeightListener listener) {
        heightListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heightListener != null && counter == 0 && getContentHeight() > 0) {
            counter++;
            heightListener.onHeightChanged();
        }
    }
}
