/*
 * A WebView that takes part in nested scrolling as a child: its touch handling offers each
 * vertical drag to a nested scrolling parent both before and after its own scroll. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper. A gesture starts a
 * vertical nested scroll on ACTION_DOWN, dispatches a pre-scroll and a scroll on each ACTION_MOVE,
 * and stops on up, on cancel or when a second pointer goes down or up. The int fields carry state
 * between the touch events of one gesture.
 */
package io.zenrozo.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;

import ui.webview.SettingsWebView;

/**
 * 支持嵌套滚动的 WebView
 */

public class NestedScrollWebView extends SettingsWebView implements NestedScrollingChild {
    /**
     * Y of the previous touch event, reduced by how far the parent shifted this view in the
     * window, so the next delta is measured in steady coordinates.
     */
    public int lastY;
    /**
     * Reused output array for every dispatch; index 1 is read as the vertical window shift the
     * parent caused.
     */
    public final int[] scrollOffset = new int[2];
    /**
     * Sum of the window shifts during the current gesture; reset on ACTION_DOWN and added to each
     * incoming event's location.
     */
    public int nestedOffsetY;
    /**
     * Reused output array; index 1 is read as the vertical pixels the parent took in the
     * pre-scroll.
     */
    public final int[] scrollConsumed = new int[2];
    /**
     * Created in initNestedHelper, which every constructor calls; all the NestedScrollingChild
     * overrides dereference it.
     */
    public NestedScrollingChildHelper nestedHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedHelper();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX,velocityY,consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX,velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx,dy,consumed,offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed,dyConsumed,dxUnconsumed,dyUnconsumed,offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    /**
     * The helper has to be assigned before enabling, because setNestedScrollingEnabled is
     * overridden to forward to it.
     */
    public final void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // Copy that is handed to super in the MOVE branch, shifted by whatever the nested parent
        // takes; every branch recycles it.
        MotionEvent tempEvent = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) event.getY();
        // This shifts the caller's event itself, not the copy taken above.
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastY 500 and eventY 480 give deltaY 20.
                int deltaY = lastY - eventY;
                // 滚动之前处理.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // What the parent keeps is removed before the view scrolls; with deltaY 20 and
                    // 5 consumed by the parent, 15 remain.
                    deltaY -= scrollConsumed[1];
                    tempEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                this.lastY = eventY - scrollOffset[1];
                // Nothing is scrolled here, because super.onTouchEvent does that; these lines only
                // split the remaining delta for reporting, clamped at the top: scrollY 10 and
                // deltaY -30 give newScrollY 0, dyConsumed -10 and dyUnconsumed -20 offered to the
                // parent.
                int oldY = getScrollY();
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // 滚动之中处理.
                if(dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
                        scrollOffset)) {
                    lastY = lastY - scrollOffset[1];
                    tempEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(tempEvent);
                tempEvent.recycle();
                break;

            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                // Without this start, the dispatch calls made during MOVE have no parent to reach.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                tempEvent.recycle();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // A second finger also ends nested scrolling, so later moves of that gesture are
                // not offered to a parent.
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                tempEvent.recycle();
                break;
            // Other actions skip super and report the event as not handled.
            default:
                tempEvent.recycle();
        }
        return returnValue;
    }




    /**
     * 设置嵌套滚动状态
     * @param enabled 是否启用嵌套滚动
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
}
