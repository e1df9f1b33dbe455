/*
 * Adds the stored channel and version, read from Prefs on every call, to whatever headers
 * AuthStringRequest supplies.
 */
package app.network;

import com.android.volley.Response;

import app.http.AuthStringRequest;
import app.http.HttpMethod;
import app.util.Prefs;

import io.zenrozo.lr.base.LRApplication;

import java.util.Map;

public class ChannelVersionRequest extends AuthStringRequest {

    public ChannelVersionRequest(HttpMethod method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Writes into the parent's map, so that map must be mutable; any entries with the same
        // names are overwritten.
        Map<String, String> map = super.getHeaders();
        map.put("channel", Prefs.getString(LRApplication.getInstance(), "channel", ""));
        map.put("version", "" + Prefs.getInt(LRApplication.getInstance(), "version", 1));
        return map;
    }
}
