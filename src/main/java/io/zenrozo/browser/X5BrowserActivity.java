/*
 * Shows a page in a web view loaded from the "url" extra. The on-screen back control and the
 * system back key both go through onBackPressed, so they share one rule: step back through the web
 * history first, and close the screen only when there is no earlier page.
 */
package io.zenrozo.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.base.ui.activity.BaseActivity;

import io.zenrozo.browser.widget.NestedScrollWebView;
import io.zenrozo.lr.R;

/**
 * 网页：assets 中的页面或服务器页面。返回先在网页中后退，退到头再关闭。
 */
public class X5BrowserActivity extends BaseActivity {
    public NestedScrollWebView webView;

    /**
     * The extra key here must match the one onCreate reads and passes to loadUrl.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, X5BrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = findView(R.id.web_view);
        setOnClick(R.id.back, v -> onBackPressed());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.getView().canGoBack()) {
            webView.getView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
