package net.lucode.hackware.magicindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

/**
 * Stand-in for the page indicator MagicIndicator (net.lucode.hackware.magicindicator): holds one
 * navigator and passes the selected page on to it.
 */
public class MagicIndicator extends FrameLayout {
    private CircleNavigator navigator;

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CircleNavigator navigator) {
        this.navigator = navigator;
        removeAllViews();
        addView(navigator);
    }

    public void onPageSelected(int position) {
        navigator.onPageSelected(position);
    }
}
