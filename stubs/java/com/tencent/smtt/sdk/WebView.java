package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for the X5 browser engine's web view (com.tencent.smtt.sdk.WebView): a frame holding an
 * android.webkit.WebView that does the work.
 */
public class WebView extends FrameLayout {
    private final android.webkit.WebView webView;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean isAccessFromFileURLsAllowed) {
        this(context, attrs, defStyleAttr, null, isAccessFromFileURLsAllowed);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> jsInterfaceMap,
             boolean isAccessFromFileURLsAllowed) {
        super(context, attrs, defStyleAttr);
        webView = new android.webkit.WebView(context);
        webView.getSettings().setAllowFileAccessFromFileURLs(isAccessFromFileURLsAllowed);
        if (jsInterfaceMap != null) {
            for (Map.Entry<String, Object> entry : jsInterfaceMap.entrySet()) {
                webView.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public android.webkit.WebView getView() {
        return webView;
    }

    public WebSettings getSettings() {
        return new WebSettings(webView.getSettings());
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setWebViewClient(final WebViewClient client) {
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }
        });
    }
}
