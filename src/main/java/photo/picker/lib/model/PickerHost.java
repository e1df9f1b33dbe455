/*
 * Names the activity, and optionally a fragment, that starts pick intents. of always leaves the
 * fragment null, so the activity receives the results.
 */
package photo.picker.lib.model;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * 发起选图的页面：Activity，或其中的 Fragment（有 Fragment 时由它接收结果）。
 */
public class PickerHost {
    private final Activity activity;
    private final Fragment fragment;

    private PickerHost(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static PickerHost of(Activity activity) {
        return new PickerHost(activity, null);
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
