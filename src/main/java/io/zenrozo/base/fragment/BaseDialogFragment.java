/*
 * Small helpers for dialog fragments: findView fetches a child view of a given view by id as
 * whatever View subtype the caller assigns it to, and the setters use it to attach a click
 * listener, an image resource or text.
 */
package io.zenrozo.base.fragment;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseDialogFragment extends DialogFragment {
    /**
     * The return type is inferred from the assignment target, so a view of another type throws
     * ClassCastException at the assignment. An absent id yields null, which makes the setters
     * below throw NullPointerException.
     */
    public <T extends View> T findView(View v, int id) {
        return v.findViewById(id);
    }

    public void setOnClick(View v, int id, View.OnClickListener listener) {
        findView(v, id).setOnClickListener(listener);
    }

    public void setImageById(View v, int id, int resId) {
        ImageView imageView = findView(v, id);
        imageView.setImageResource(resId);
    }

    public void setTextById(View v, int id, String content) {
        TextView textView = findView(v, id);
        textView.setText(content);
    }
}
