/*
 * Pairs an intent with the request code its result comes back under, so onActivityResult can tell
 * the results apart.
 */
package photo.picker.core.model;

import android.content.Intent;

/**
 * 要启动的意图和它的请求码
 */
public class IntentRequest {
    private final Intent intent;
    private final int requestCode;

    public IntentRequest(Intent intent, int requestCode) {
        this.intent = intent;
        this.requestCode = requestCode;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
