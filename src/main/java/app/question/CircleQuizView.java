/*
 * Lets the user circle targets on the question image and scores each stroke. parseAnswer turns the
 * answer string into groups of pixel rectangles. onImageTouch draws each stroke on drawCanvas
 * while growing its bounding box, and on release checkCircleHit decides which single group that
 * box matches. A hit dashes the group's ovals and tells the listener; a miss locks input until
 * resetPath repaints the base image with the kept strokes and solved groups. ready, selectedIndex
 * and correctIndices carry state between these steps.
 */
package app.question;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cunoraz.gifview.library.GifView;

import app.util.RegexUtil;

import io.zenrozo.lr.R;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class CircleQuizView extends QuestionView {

    /**
     * Groups keyed 0..n-1 in answer-string order, each holding the rectangles of one target.
     */
    public SparseArray<RectF[]> circleRegions = new SparseArray<>();
    /**
     * Strokes kept for repainting; resetPath drops the rejected one.
     */
    public ArrayList<Path> drawnPaths = new ArrayList<>();

    public PointF startPoint = new PointF();
    public PointF lastPoint = new PointF();
    public Path currentPath = null; //正在绘制的路线
    /**
     * Bounding box of the current stroke: a zero-size box at touch-down, widened by each move.
     */
    public RectF strokeBounds;

    public CircleQuizView(Context context, LRData data, QuestionBase.QuestionCallback listener) {
        super(context, data, listener);
        initImageView(context);
    }

    /**
     * Pins the error count at Integer.MAX_VALUE, so later errorCount == 0 checks are false, then
     * draws group i after i seconds, e.g. group 2 after 2000 ms.
     */
    @Override
    public void resetRegions() {
        data.setErrorCount(Integer.MAX_VALUE);
        for (int i = 0; i < circleRegions.size(); i++) {
            RectF[] regions = circleRegions.get(i);
            for (RectF region : regions)
                flashCircle(region, i);
        }
    }

    /**
     * Each bracketed group becomes one key, and each parenthesised segment in it needs four
     * numbers, read as x1, y1, x2, y2. For example, "[(10,20,30,40)(50,60,70,80)]" gives one group
     * of two rectangles.
     */
    @Override
    public void parseAnswer() {
        ArrayList<String> matchedList = RegexUtil.findAll("\\[.*?\\]", data.getAnswer());
        for (int i = 0; i < matchedList.size(); i++) {
            ArrayList<String> segments = RegexUtil.findAll("\\(.+?\\)", matchedList.get(i));
            RectF[] rects = new RectF[segments.size()];
            for (int j = 0; j < rects.length; j++) {
                ArrayList<String> numbers = RegexUtil.findAll("\\d+(\\.\\d+)?", segments.get(j));
                float x1 = toPixelX(numbers.get(0));
                float y1 = toPixelY(numbers.get(1));
                float x2 = toPixelX(numbers.get(2));
                float y2 = toPixelY(numbers.get(3));
                rects[j] = new RectF(x1, y1, x2, y2);
            }
            circleRegions.put(i, rects);
        }
    }

    @Override
    public void showHelpView() {
        // Inflated once and reused; later calls only re-attach it, fading it in over one second.
        if (helpView == null) {
            helpView = LayoutInflater.from(getContext()).inflate(R.layout.draw_help, null);
            GifView gifView = helpView.findViewById(R.id.gif);
            gifView.setGifResource(R.drawable.draw_circle);
            TextView titleView = helpView.findViewById(R.id.draw_title);
            titleView.setText(R.string.test_draw_circle);
        }

        if (helpView.isAttachedToWindow())
            return;

        helpView.setOnClickListener(v -> showHelp());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        addView(helpView, params);
        ObjectAnimator animator = ObjectAnimator.ofFloat(helpView, "alpha", 0.2f, 1f);
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public boolean onImageTouch(MotionEvent event) {
        // Touches are refused while a finish or a reset is pending.
        if (!ready) return false;

        float x = event.getX();
        float y = event.getY();
        // Keep the point at least half a stroke width from each image edge: with a 20 px stroke, y
        // = 3 becomes 10.
        float thres = strokePaint.getStrokeWidth() / 2;
        if (y < thres) y = thres;
        if (y >= imageView.getHeight() - thres) y = imageView.getHeight() - thres;
        if (x < thres) x = thres;
        if (x >= imageView.getWidth() - thres) x = imageView.getWidth() - thres;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPoint = new PointF(x, y);
                lastPoint = new PointF(x, y);
                currentPath = new Path();
                currentPath.moveTo(x, y);
                strokeBounds = new RectF(x, y, x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Each segment is drawn at once, and the Path keeps it so resetPath can repaint
                // it.
                currentPath.lineTo(x, y);
                drawCanvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                lastPoint.x = x;
                lastPoint.y = y;
                if (x > strokeBounds.right) strokeBounds.right = x;
                if (x < strokeBounds.left) strokeBounds.left = x;
                if (y > strokeBounds.bottom) strokeBounds.bottom = y;
                if (y < strokeBounds.top) strokeBounds.top = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release closes the loop back to the start point, both in the Path and on the
                // canvas.
                currentPath.lineTo(x, y);
                currentPath.close();
                drawCanvas.drawLine(x, y, startPoint.x, startPoint.y, strokePaint);
                drawnPaths.add(currentPath);

                // checkCircleHit sets selectedIndex, so it must run first; circling an already
                // solved group counts as a miss.
                if (checkCircleHit(strokeBounds) && !correctIndices.contains(selectedIndex)) {
                    markCircleDone();
                    playSuccessSound();
                    listener.onRegionPicked(selectedIndex);
                    if (correctIndices.size() == circleRegions.size()) {
                        postDelayed(() -> listener.onAllFinished(), longDelay);
                        ready = false;
                    }
                } else {
                    // Input stays locked so no stroke starts before resetPath, which runs after
                    // shortDelay and restores ready.
                    ready = false;
                    playErrorSound(data.getErrorCount() == 0);
                    postDelayed(this::resetPath, shortDelay);
                }
                break;
        }
        invalidate();
        // Cleared after every event so the next checkCircleHit starts from -1.
        selectedIndex = -1;
        return true;
    }

    /**
     * Rejects the stroke if, for any rectangle it intersects, the box is over four times that
     * rectangle's area, or the overlap covers under a quarter of it while its centre lies outside
     * the box. For a 100x100 rectangle (10000), a 250x250 box (62500) fails, while a 60x60 box
     * inside overlaps 3600 >= 2500 and passes. A second passing rectangle, in any group, makes the
     * stroke ambiguous. Needs selectedIndex == -1 on entry.
     */
    public final boolean checkCircleHit(RectF targetBounds) {
        boolean availableTarget = false;
        for (int i = 0; i < circleRegions.size(); i++) {
            RectF[] regions = circleRegions.get(circleRegions.keyAt(i));
            for (RectF rect : regions) {
                RectF intersection = new RectF(targetBounds);
                if (intersection.intersect(rect)) { //有交集
                    float rectArea = rect.width() * rect.height();
                    float intersectionArea = intersection.width() * intersection.height();
                    float targetArea = targetBounds.width() * targetBounds.height();
                    if (targetArea > rectArea * 4 || (intersectionArea < rectArea / 4 && !targetBounds.contains(rect.centerX(), rect.centerY()))) {
                        selectedIndex = -1;
                        return false;
                    }

                    if (availableTarget) { //出现了两个选项被同时确认的情况
                        selectedIndex = -1;
                        return false;
                    }

                    selectedIndex = circleRegions.keyAt(i);
                    availableTarget = true;
                }
            }
        }

        return selectedIndex != -1;
    }

    /**
     * Dashes every rectangle of the selected group as an oval and records the group as solved; a
     * key with no group does neither.
     */
    public final void markCircleDone() {
        RectF[] regions = circleRegions.get(selectedIndex);
        if (regions == null) //得到的绘画区域错误
            return;
        for (RectF region : regions)
            drawCanvas.drawOval(region, dashPaint);
        correctIndices.add(selectedIndex);
    }

    /**
     * delaySeconds is turned into milliseconds for postDelayed.
     */
    public final void flashCircle(RectF region, int delaySeconds) {
        postDelayed(() -> {
            drawCanvas.drawOval(region, dashPaint);
            invalidate();
        }, delaySeconds * 1000);
    }

    /**
     * Counts the error, repaints the base image, redraws the kept strokes and solved ovals, then
     * re-enables touches; the failed stroke is removed first so it is not redrawn.
     */
    public final void resetPath() {
        data.setErrorCount(data.getErrorCount() + 1);

        refreshImage();
        drawnPaths.remove(currentPath);
        for (int i = 0; i < drawnPaths.size(); i++) {
            drawCanvas.drawPath(drawnPaths.get(i), strokePaint);
            invalidate();
        }

        for (int idx : correctIndices) {
            RectF[] regions = circleRegions.get(idx);
            for (RectF region : regions) {
                drawCanvas.drawOval(region, dashPaint);
            }
        }

        ready = true;
        invalidate();
    }
}
