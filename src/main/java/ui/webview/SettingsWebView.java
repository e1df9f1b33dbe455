/*
 * WebView built on the SDK's WebView that keeps every followed link inside itself and applies one
 * fixed settings profile when created. Each set-up constructor installs linkClient before
 * applySettings runs, then makes the SDK's underlying view, returned by getView(), clickable.
 */
package ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

public class SettingsWebView extends WebView {
    /**
     * Returns true for every URL after loading it in the same view.
     */
    public WebViewClient linkClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading here and returning true keeps navigation in this view instead of handing the
            // URL elsewhere.
            view.loadUrl(url);
            return true;
        }
    };

    /**
     * This constructor and the last one install linkClient, apply the settings and make the view
     * clickable; the others reach one of the two.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public SettingsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(this.linkClient);
        applySettings();
        getView().setClickable(true);
    }

    public SettingsWebView(Context context) {
        this(context, null);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without the extra arguments, file URL access is passed as false and no JavaScript
        // interface map is given.
        this(context, attrs, defStyleAttr, false);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean isAccessFromFileURLsAllowed) {
        this(context, attrs, defStyleAttr, null, isAccessFromFileURLsAllowed);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> jsInterfaceMap, boolean isAccessFromFileURLsAllowed) {
        super(context, attrs, defStyleAttr, jsInterfaceMap, isAccessFromFileURLsAllowed);
        setWebViewClient(this.linkClient);
        applySettings();
        getView().setClickable(true);
    }

    /**
     * final keeps subclasses from changing what the constructors call on a partly built object.
     */
    public final void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        // NARROW_COLUMNS fits text columns to the screen; wide viewport with overview mode opens
        // pages zoomed out, and zoom with built-in controls lets the user zoom in again.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // Long.MAX_VALUE sets no practical limit through this call.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE loads pages from the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
}
