/*
 * Builds the service's request URLs. Fixed format strings built on API_BASE_URL are filled in with
 * String.format, and an empty channel falls back to DEFAULT_CHANNEL. Image URLs go through the
 * application's baseUrlFormat instead. All members are static and keep no state.
 */
package app.api;

import android.content.Context;

import app.util.StringUtils;

import io.zenrozo.lr.base.LRApplication;
import io.zenrozo.lr.model.Item;

public class ApiUrls {
    public static final String API_BASE_URL = "https://api.service.example:8080/lr";
    public static final String DEFAULT_CHANNEL = "C1000";

    /**
     * Two slots, filled in order with the channel and then the file name.
     */
    public static final String DOWNLOAD_URL = API_BASE_URL + "/download?channel=%s&f=%s";
    public static final String UPLOAD_URL = API_BASE_URL + "/upload/%s";

    public static final String UPDATE_URL = API_BASE_URL + "/update?channel=%s";

    public static String buildDownloadUrl(String channel, String fileName) {
        return String.format(DOWNLOAD_URL, StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel, fileName);
    }

    public static String buildUploadUrl(String fileName) {
        return String.format(UPLOAD_URL, fileName);
    }

    /**
     * Inserts "x0.5" before the last slash, so "img/a.png" becomes "imgx0.5/a.png", and then
     * passes it to withBaseUrl. The url must contain a slash: with none, lastIndexOf gives -1 and
     * substring(0, -1) throws.
     */
    public static String buildHalfScaleUrl(String url) {
        int idx = url.lastIndexOf("/");
        String halfUrl = url.substring(0, idx) + "x" + 0.5 + url.substring(idx);
        return withBaseUrl(halfUrl);
    }

    /**
     * The application's baseUrlFormat is the format string, and url is its only argument.
     */
    public static String withBaseUrl(String url) {
        return String.format(LRApplication.getInstance().baseUrlFormat, url);
    }

    public static String buildUpdateUrl(String channel) {
        return String.format(UPDATE_URL, StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel);
    }

    public static String getChannel(Context context) {
        // The channel comes from d.e.a.b.a_2.b on the application context; an empty result falls
        // back to DEFAULT_CHANNEL, as the builders above do.
        String channel = d.e.a.b.a_2.b(context.getApplicationContext());
        return StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel;
    }

    /**
     * API_BASE_URL holds no format specifiers, so the result is API_BASE_URL followed directly by
     * api.
     */
    public static String buildApiUrl(String api) {
        return String.format(API_BASE_URL + "%s", api);
    }

    public static String buildListUrl(Item item, String uuid, String birthday, int sex, int ability) {
        // L2, R1 and R2 pass ability as an extra a parameter, while L1, L3 and R3 ignore it. Any
        // other item gives an empty string, and a null item makes the switch throw
        // NullPointerException.
        switch (item) {
            case L1: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=l1&b=%s&sex=%s" , uuid, birthday, sex);
            case L2: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=l2&b=%s&sex=%s&a=%s" , uuid, birthday, sex, ability);
            case L3: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=l3&b=%s&sex=%s" , uuid, birthday, sex);
            case R1: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=r1&b=%s&sex=%s&a=%s" , uuid, birthday, sex, ability);
            case R2: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=r2&b=%s&sex=%s&a=%s" , uuid, birthday, sex, ability);
            case R3: return String.format("https://api.service.example:8080/lr/lr?action=list&uuid=%s&m=r3&b=%s&sex=%s" , uuid, birthday, sex);
            default: return "";
        }
    }

}
