/*
 * The authority must match the app's declared provider, or FileProvider.getUriForFile fails.
 */
package photo.picker.util;

import android.content.Context;

/**
 * 本应用 FileProvider 的 authority：包名 + ".fileprovider"
 */
public class ProviderAuthority {
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
