package d.i.b.b;

import android.webkit.WebSettings;

/**
 * Stand-in for the browser engine's settings (d.i.b.b.o), handed on to android.webkit.WebSettings.
 */
public class o {
    public enum a_2 { NARROW_COLUMNS }

    public enum b_2 { ON_DEMAND }

    private final WebSettings settings;

    public o(WebSettings settings) {
        this.settings = settings;
    }

    public void g(boolean enabled) { settings.setJavaScriptEnabled(enabled); }

    public void f(boolean enabled) { settings.setJavaScriptCanOpenWindowsAutomatically(enabled); }

    public void a(boolean allowed) { settings.setAllowFileAccess(allowed); }

    public void a(a_2 algorithm) { settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(algorithm.name())); }

    public void i(boolean support) { settings.setSupportZoom(support); }

    public void c(boolean enabled) { settings.setBuiltInZoomControls(enabled); }

    public void j(boolean use) { settings.setUseWideViewPort(use); }

    public void h(boolean overview) { settings.setLoadWithOverviewMode(overview); }

    public void b(boolean enabled) { settings.setDatabaseEnabled(enabled); }

    public void d(boolean enabled) { settings.setDomStorageEnabled(enabled); }

    public void e(boolean enabled) { settings.setAppCacheEnabled(enabled); }

    public void a(long maxSize) { settings.setAppCacheMaxSize(maxSize); }

    public void a(b_2 state) { settings.setPluginState(WebSettings.PluginState.valueOf(state.name())); }

    public void a(int cacheMode) { settings.setCacheMode(cacheMode); }
}
