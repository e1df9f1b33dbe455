package d.i.b.b;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for the browser engine's web view (d.i.b.b.q): a frame holding an android.webkit.WebView
 * that does the work.
 */
public class q extends FrameLayout {
    private final WebView webView;

    public q(Context context) {
        this(context, null);
    }

    public q(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public q(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    public q(Context context, AttributeSet attrs, int defStyleAttr, boolean isAccessFromFileURLsAllowed) {
        this(context, attrs, defStyleAttr, null, isAccessFromFileURLsAllowed);
    }

    public q(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> jsInterfaceMap,
             boolean isAccessFromFileURLsAllowed) {
        super(context, attrs, defStyleAttr);
        webView = new WebView(context);
        webView.getSettings().setAllowFileAccessFromFileURLs(isAccessFromFileURLsAllowed);
        if (jsInterfaceMap != null) {
            for (Map.Entry<String, Object> entry : jsInterfaceMap.entrySet()) {
                webView.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getView() {
        return webView;
    }

    public o getSettings() {
        return new o(webView.getSettings());
    }

    /** Loads the url. */
    public void a(String url) {
        webView.loadUrl(url);
    }

    public void setWebViewClient(final s client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.d(q.this, url);
            }
        });
    }
}
