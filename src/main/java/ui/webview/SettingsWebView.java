package ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import d.i.b.b.o;
import d.i.b.b.q;
import d.i.b.b.s;

import java.util.Map;

public class SettingsWebView extends q {
    /**
     * Returns true for every URL after handing it to view.a on the same view.
     */
    public s linkClient = new s() {
        @Override
        public boolean d(q view, String url) {
            view.a(url);
            return true;
        }
    };

    /**
     * Only this constructor installs linkClient, applies the settings and makes the view
     * clickable. The other constructors skip all three.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public SettingsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(this.linkClient);
        applySettings();
        getView().setClickable(true);
    }

    public SettingsWebView(Context context) {
        super(context);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean isAccessFromFileURLsAllowed) {
        super(context, attrs, defStyleAttr, isAccessFromFileURLsAllowed);
    }

    public SettingsWebView(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> jsInterfaceMap, boolean isAccessFromFileURLsAllowed) {
        super(context, attrs, defStyleAttr, jsInterfaceMap, isAccessFromFileURLsAllowed);
    }

    /**
     * Final because a constructor calls it. An override would run before the subclass fields are
     * initialised.
     */
    public final void applySettings() {
        o settings = getSettings();
        settings.g(true);
        settings.f(true);
        settings.a(true);
        settings.a(o.a_2.NARROW_COLUMNS);
        settings.i(true);
        settings.c(true);
        settings.j(true);
        settings.h(true);
        settings.b(true);
        settings.d(true);
        settings.e(true);
        settings.a(Long.MAX_VALUE);
        settings.a(o.b_2.ON_DEMAND);
        settings.a(2);
    }
}
