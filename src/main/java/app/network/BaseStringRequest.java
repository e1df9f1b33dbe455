/*
 * A Volley string request whose only headers are channel and version, read from Prefs on each
 * call, with defaults of an empty string and 1.
 */
package app.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import app.util.Prefs;

import io.zenrozo.lr.base.LRApplication;

import java.util.HashMap;
import java.util.Map;

public class BaseStringRequest extends StringRequest {
    public BaseStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // This new map replaces the parent's headers instead of adding to them.
        Map<String, String> map = new HashMap<>();
        map.put("channel", Prefs.getString(LRApplication.getInstance(), "channel", ""));
        map.put("version", "" + Prefs.getInt(LRApplication.getInstance(), "version", 1));
        return map;
    }
}
