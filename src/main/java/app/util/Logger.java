/*
 * Writes debug log lines under one tag, joining all the values with spaces, each value by its
 * toString.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    private static final String TAG = "LR";

    public static void log(Object... values) {
        Log.d(TAG, TextUtils.join(" ", values));
    }
}
