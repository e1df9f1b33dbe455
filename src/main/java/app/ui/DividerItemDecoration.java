/*
 * Draws solid dividers between RecyclerView items. getItemOffsets reserves space pixels after each
 * item, and onDraw paints a bar of that thickness into the gap. In VERTICAL orientation the gap is
 * below each item and the bar spans the parent's width inside its padding. In any other
 * orientation the gap is to the right of each item and the bar spans the height. One paint and one
 * rect are reused for every bar.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public Paint paint;
    /**
     * Bar thickness in pixels; the constructor keeps 1 when given zero or a negative value.
     */
    public int space = 1;
    public int orientation;
    public Rect rect;

    public DividerItemDecoration(Context context, int orientation, int color, int space) {
        rect = new Rect(0, 0, 0, 0);
        paint = new Paint();
        this.orientation = orientation;
        if (space > 0) {
            this.space = space;
        }
        paint.setColor(color);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // onDraw paints before the items are drawn, so the bar stays under them and shows only in
        // the reserved gap.
        if (orientation == LinearLayoutManager.VERTICAL)
            drawHorizontal(c, parent);
        else
            drawVertical(c, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts at the child's right edge plus its right margin and is space pixels
            // wide.
            int left = child.getRight() + layoutParams.rightMargin;
            int right = left + space;
            rect.set(left, top, right, bottom);
            c.drawRect(rect, paint);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) { //换个方向
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + space;
            rect.set(left, top, right, bottom);
            c.drawRect(rect, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the trailing side gets an offset, so the last item also has a gap after it.
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, space);
        else
            outRect.set(0, 0, space, 0);
    }

    /**
     * Always builds a vertical-list decoration, so horizontalSpace is the height of each
     * horizontal bar.
     */
    public static DividerItemDecoration create(Context context, int color, int horizontalSpace) {
        return new DividerItemDecoration(context, LinearLayoutManager.VERTICAL, color, horizontalSpace);
    }
}
