package net.lucode.hackware.magicindicator.buildins.circlenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the page indicator's circle navigator
 * (net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator): a row of circles, the
 * selected page's in the selected colour; a tap on a circle reports its index.
 */
public class CircleNavigator extends View {
    public interface OnCircleClickListener {
        void onClick(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int count;
    private int selected;
    private int normalColor = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;
    private OnCircleClickListener listener;

    public CircleNavigator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 8 * density;
    }

    public void setCircleCount(int count) {
        this.count = count;
        requestLayout();
    }

    public void setNormalCircleColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setSelectedCircleColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener listener) {
        this.listener = listener;
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    private float rowWidth() {
        return count * 2 * radius + Math.max(0, count - 1) * spacing;
    }

    private float firstCenterX() {
        return (getWidth() - rowWidth()) / 2 + radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize((int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? selectedColor : normalColor);
            canvas.drawCircle(firstCenterX() + i * (2 * radius + spacing), getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && count > 0) {
            int index = Math.round((event.getX() - firstCenterX()) / (2 * radius + spacing));
            listener.onClick(Math.max(0, Math.min(count - 1, index)));
        }
        return true;
    }
}
