package io.zenrozo.base.fragment;

import android.view.View;

import b.b.e.a.f_2;

public class BaseFragment extends f_2 {
    /**
     * The return type follows the assignment; a mismatched view type fails at the caller with
     * ClassCastException.
     */
    public <T extends View> T findView(View v, int id) {
        return v.findViewById(id);
    }
}
