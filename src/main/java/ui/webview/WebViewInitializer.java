/*
 * Starts the SDK's browser core setup and ignores its outcome: both callbacks are empty, so
 * neither completion nor failure reaches the caller.
 */
package ui.webview;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

public class WebViewInitializer {
    /**
     * 初始化WebView
     * @param ctx 任意 Context，内部使用 ApplicationContext
     */
    public static void init(Context ctx){
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean success) {

            }
        };
        QbSdk.initX5Environment(ctx.getApplicationContext(), preInitCallback);
    }
}
