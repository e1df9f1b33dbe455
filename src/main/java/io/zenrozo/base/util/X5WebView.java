/*
 * Plain View subclass with no behavior beyond the three standard constructors. Layout inflation
 * uses the two-argument one to pass XML attributes.
 */
package io.zenrozo.base.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class X5WebView extends View {

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public X5WebView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }

}
