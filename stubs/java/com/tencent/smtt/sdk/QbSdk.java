package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the X5 browser engine's start (com.tencent.smtt.sdk.QbSdk): android.webkit loads no
 * engine, so the callback hears at once that the core (onCoreInitFinished) and the view
 * (onViewInitFinished(true)) are ready.
 */
public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean success);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(true);
    }
}
