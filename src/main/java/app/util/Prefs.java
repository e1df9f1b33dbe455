/*
 * Reads settings by plain string keys from the default shared preferences, the same store
 * PreferenceUtil uses. It also reports this app's version code and name from the package manager.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * 以名称为键的本地设置，以及本应用的版本号与版本名。
 */
public class Prefs {

    public static String getString(Context context, String name, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, def);
    }

    public static int getInt(Context context, String name, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, def);
    }

    public static int getVersionCode(Context context) {
        // UpdateChecker compares this value with the server's version.
        return packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 本应用自身一定已安装
            throw new IllegalStateException(e);
        }
    }
}
