/*
 * Converts dp to pixels, reads the screen size, and describes the device for requests.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class DeviceInfo {

    public static int dpToPx(Context context, float dp) {
        // Example: 16dp at density 2.5 is 40px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        // Width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getSystemName() {
        return "Android";
    }

    /**
     * 机型与系统版本，已编码，可直接放进请求地址
     */
    public static String getDeviceInfo() {
        // Encoding escapes spaces and other reserved characters, so the text fits a query value.
        return Uri.encode(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    }
}
