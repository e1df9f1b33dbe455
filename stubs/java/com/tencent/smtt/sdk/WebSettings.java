package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 browser engine's settings (com.tencent.smtt.sdk.WebSettings), handed on to
 * android.webkit.WebSettings.
 */
public class WebSettings {
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;

    public enum LayoutAlgorithm { NARROW_COLUMNS }

    public enum PluginState { ON_DEMAND }

    private final android.webkit.WebSettings settings;

    public WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean enabled) { settings.setJavaScriptEnabled(enabled); }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) { settings.setJavaScriptCanOpenWindowsAutomatically(enabled); }

    public void setAllowFileAccess(boolean allowed) { settings.setAllowFileAccess(allowed); }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) { settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(algorithm.name())); }

    public void setSupportZoom(boolean support) { settings.setSupportZoom(support); }

    public void setBuiltInZoomControls(boolean enabled) { settings.setBuiltInZoomControls(enabled); }

    public void setUseWideViewPort(boolean use) { settings.setUseWideViewPort(use); }

    public void setLoadWithOverviewMode(boolean overview) { settings.setLoadWithOverviewMode(overview); }

    public void setDatabaseEnabled(boolean enabled) { settings.setDatabaseEnabled(enabled); }

    public void setDomStorageEnabled(boolean enabled) { settings.setDomStorageEnabled(enabled); }

    public void setAppCacheEnabled(boolean enabled) { settings.setAppCacheEnabled(enabled); }

    public void setAppCacheMaxSize(long maxSize) { settings.setAppCacheMaxSize(maxSize); }

    public void setPluginState(PluginState state) { settings.setPluginState(android.webkit.WebSettings.PluginState.valueOf(state.name())); }

    public void setCacheMode(int cacheMode) { settings.setCacheMode(cacheMode); }
}
