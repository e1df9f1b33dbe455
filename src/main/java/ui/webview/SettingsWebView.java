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
