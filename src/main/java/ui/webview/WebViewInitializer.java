package ui.webview;

import android.content.Context;

import d.i.b.b.d_2;

public class WebViewInitializer {
    /**
     * 初始化WebView
     * @param ctx 任意 Context，内部使用 ApplicationContext
     */
    public static void init(Context ctx){
        // Both callbacks are empty, so the init result is ignored.
        d_2.a_2 mXWalkInitListener = new d_2.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void a(boolean success) {

            }
        };
        // Any Context works; only its application context is passed on.
        d_2.a(ctx.getApplicationContext(), mXWalkInitListener);
    }
}
