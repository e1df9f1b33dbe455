/*
 * Lets the user draw a line between the two end boxes of each answer group, passing through any
 * boxes in between. parseAnswer reads each bracketed group as an ordered array of pixel
 * rectangles. On touch-down, recordTouchedRegions notes the groups whose first or last rectangle
 * holds the point; moves collect touchPoints; and on release findTargetRegion picks the group
 * whose ends match the stroke's start and end. A group with middle rectangles is accepted only if
 * each middle one holds some recorded point. Success dashes the end boxes and notifies the
 * listener, while failure locks input until resetPath repaints.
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
public class PathQuizView extends QuestionView {

    /**
     * Groups keyed 0..n-1 in answer order. In each array the first and last rectangles are the
     * ends, and any others are waypoints in order.
     */
    public SparseArray<RectF[]> pathRegions = new SparseArray<>();
    public ArrayList<Path> drawnPaths = new ArrayList<>();

    public SparseArray<RectF[]> touchedRegions = new SparseArray<>(); //记录与起点、终点相交的区域
    public ArrayList<PointF> touchPoints = new ArrayList<>(); //记录绘图过程中途经的点

    /**
     * Previous point of the stroke, moved on each event so each canvas segment joins the last one.
     */
    public PointF lastPoint;
    public PointF startPoint;
    public Path currentPath = null; //正在绘制的路线

    public PathQuizView(Context context, LRData data, QuestionBase.QuestionCallback listener) {
        super(context, data, listener);
        initImageView(context);
    }

    /**
     * Dashes a rectangle after delaySeconds × 1000 ms.
     */
    public final void flashRegion(RectF region, int delaySeconds) {
        postDelayed(() -> {
            drawCanvas.drawRect(region, dashPaint);
            invalidate();
        }, delaySeconds * 1000);
    }

    /**
     * Pins the error count at Integer.MAX_VALUE, so later errorCount == 0 checks are false. Then,
     * for group i after i seconds, it dashes the group's two ends and draws a line through every
     * rectangle's centre.
     */
    @Override
    public void resetRegions() {
        data.setErrorCount(Integer.MAX_VALUE);
        for (int i = 0; i < pathRegions.size(); i++) {
            RectF[] regions = pathRegions.get(i);
            Path path = new Path();
            for (int j = 0; j < regions.length; j++) {
                if (j == 0)
                    path.moveTo(regions[j].centerX(), regions[j].centerY());
                else
                    path.lineTo(regions[j].centerX(), regions[j].centerY());
                if (j == 0 || j == regions.length - 1)
                    flashRegion(regions[j], i);
            }
            flashPath(path, i);
        }
    }

    /**
     * Same format as the circle quiz: each parenthesised segment of a bracketed group gives x1,
     * y1, x2, y2, kept in order, so "[(0,0,10,10)(50,50,60,60)]" is a line with two ends.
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
            pathRegions.put(i, rects);
        }
    }

    /**
     * A first group of at most two rectangles means a plain line and picks the line help; the
     * choice is made only when the help view is first inflated.
     */
    @Override
    public void showHelpView() {
        boolean isDrawLineTest = false;
        if (pathRegions.get(0) != null && pathRegions.get(0).length <= 2)
            isDrawLineTest = true;
        if (helpView == null) {
            helpView = LayoutInflater.from(getContext()).inflate(R.layout.draw_help, null);
            GifView gifView = helpView.findViewById(R.id.gif);
            gifView.setGifResource(isDrawLineTest ? R.drawable.draw_line : R.drawable.draw_path);
            TextView titleView = helpView.findViewById(R.id.draw_title);
            titleView.setText(isDrawLineTest ? R.string.test_draw_line : R.string.test_draw_path);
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

    public final void flashPath(Path path, int delaySeconds) {
        postDelayed(() -> {
            drawCanvas.drawPath(path, strokePaint);
            invalidate();
        }, delaySeconds * 1000);
    }

    @Override
    public boolean onImageTouch(MotionEvent event) {
        if (!ready) return false;

        float x = event.getX();
        float y = event.getY();

        // Keep the point at least half a stroke width from each image edge, e.g. a 20 px stroke
        // moves x = 3 to 10.
        float thres = strokePaint.getStrokeWidth() / 2;
        if (y < thres) y = thres;
        if (y >= imageView.getHeight() - thres) y = imageView.getHeight() - thres;
        if (x < thres) x = thres;
        if (x >= imageView.getWidth() - thres) x = imageView.getWidth() - thres;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Must run before the stroke starts, since only groups whose ends hold this point
                // can be matched on release.
                recordTouchedRegions(x, y);
                startPoint = new PointF(x, y);
                lastPoint = new PointF(x, y);
                currentPath = new Path();
                currentPath.moveTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Only MOVE points are recorded, and only these are tested against waypoints.
                touchPoints.add(new PointF(x, y));
                currentPath.lineTo(x, y);
                drawCanvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                lastPoint.x = x;
                lastPoint.y = y;
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                currentPath.lineTo(x, y);
                drawnPaths.add(currentPath);
                drawCanvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                // Sets selectedIndex to a touched group whose ends match the start and release
                // points. Otherwise it stays -1, get returns null and the stroke fails.
                findTargetRegion(x, y);

                RectF[] regions = touchedRegions.get(selectedIndex);
                if (regions != null && !correctIndices.contains(selectedIndex)) {
                    // Each waypoint needs at least one recorded point inside it: with four
                    // rectangles, two contacts are needed, and touching only rectangle 1 gives 1
                    // and fails.
                    if (regions.length > 2) { //多段路径
                        int expectedContacts = regions.length - 2;
                        int contacts = 0;
                        for (int i = 1; i < regions.length - 1; i++) {
                            for (PointF p : touchPoints) {
                                if (regions[i].contains(p.x, p.y)) {
                                    contacts++;
                                    break;
                                }
                            }
                        }
                        if (expectedContacts == contacts) {
                            markRegionDone();
                            listener.onRegionPicked(selectedIndex);
                            playSuccessSound();
                            // resetPath removes failed strokes from drawnPaths before input is
                            // enabled again, so the counts match only when every group is solved.
                            if (pathRegions.size() == drawnPaths.size()) { //题目完成
                                postDelayed(() -> listener.onAllFinished(), longDelay);
                                ready = false;
                            }
                        } else {
                            ready = false;
                            playErrorSound(data.getErrorCount() == 0);
                            postDelayed(this::resetPath, shortDelay);
                        }
                    } else {
                        markRegionDone();
                        listener.onRegionPicked(selectedIndex);
                        playSuccessSound();
                        if (pathRegions.size() == drawnPaths.size()) { //题目完成
                            postDelayed(() -> listener.onAllFinished(), longDelay);
                            ready = false;
                        }
                    }
                } else {
                    // A stroke that does not join the two ends of an unsolved group fails, and
                    // input stays locked until resetPath.
                    ready = false;
                    playErrorSound(data.getErrorCount() == 0);
                    postDelayed(this::resetPath, shortDelay);
                }
                invalidate();
                // Points and selection are reset so the next stroke starts clean.
                touchPoints.clear();
                selectedIndex = -1;
                break;
        }
        return true;
    }

    /**
     * Either direction counts: starting in the last rectangle and ending in the first also
     * matches. If several groups match, the last one checked wins.
     */
    public final void findTargetRegion(float x, float y) {
        for (int i = 0; i < touchedRegions.size(); i++) {
            RectF[] regions = pathRegions.get(touchedRegions.keyAt(i));
            if ((regions[0].contains(startPoint.x, startPoint.y)
                        && regions[regions.length - 1].contains(x, y))
                    || (regions[regions.length - 1].contains(startPoint.x, startPoint.y)
                        && regions[0].contains(x, y)))
                selectedIndex = touchedRegions.keyAt(i);
        }
    }

    /**
     * Keyed by loop index, which equals the group key since parseAnswer uses 0..n-1.
     */
    public final void recordTouchedRegions(float x, float y) {
        for (int i = 0; i < pathRegions.size(); i++) {
            RectF[] regions = pathRegions.get(pathRegions.keyAt(i));
            if (regions[0].contains(x, y) || regions[regions.length - 1].contains(x, y))
                touchedRegions.put(i, regions);
        }
    }

    /**
     * Counts the error, repaints the base image, redraws the kept strokes and the dashed ends of
     * solved groups, then re-enables touches. The failed stroke is removed first so it is not
     * redrawn.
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
            RectF[] regions = pathRegions.get(idx);
            drawCanvas.drawRect(regions[0], dashPaint);
            drawCanvas.drawRect(regions[regions.length - 1], dashPaint);
        }

        ready = true;
        invalidate();
    }

    /**
     * Dashes both end rectangles of the selected group and records the group as solved; needs a
     * valid selectedIndex.
     */
    public void markRegionDone() {
        RectF[] regions = pathRegions.get(selectedIndex);
        drawCanvas.drawRect(regions[0], dashPaint);
        drawCanvas.drawRect(regions[regions.length - 1], dashPaint);
        correctIndices.add(selectedIndex);
    }
}
