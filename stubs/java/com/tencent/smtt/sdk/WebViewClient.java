package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 browser engine's page client (com.tencent.smtt.sdk.WebViewClient):
 * shouldOverrideUrlLoading(view, url) is asked before a link
 * loads and answers true when it has taken the link itself.
 */
public class WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
