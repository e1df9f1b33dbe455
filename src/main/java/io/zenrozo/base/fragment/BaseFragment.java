/*
 * Base fragment adding a generic findView that returns the found child view as the caller's
 * expected type.
 */
package io.zenrozo.base.fragment;

import android.view.View;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public <T extends View> T findView(View v, int id) {
        return v.findViewById(id);
    }
}
