/*
 * Draws a 3x3 lucky-draw grid in which eight prize cells form a ring around a central start cell.
 * When the size changes, the cell rectangles are rebuilt in clockwise ring order. Drawing then
 * paints each cell background, with the highlighted cell in a distinct colour, and overlays a
 * scaled prize bitmap on every cell. A press and release inside the centre cell fires
 * onStartClick. The caller can then run startLoopAnimation for an endless spin, or
 * startLuckAnimation to slow down onto luckNum, which ends by firing onLuckAnimationEnd. Both
 * animations move the highlight by passing their animated value modulo 8 to setCurrentPosition.
 */
package io.zenrozo.lr.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import io.zenrozo.lr.R;

import java.util.ArrayList;
import java.util.List;

public class LuckyView extends View {

    private Paint paint;
    private List<RectF> cellRects;
    private int cellSize;
    private boolean buttonPressed;
    private float strokeWidth = 5;
    private int loopCount = 5;
    private boolean canStart = true;
    private int startPosition = 0;
    private int currentPosition = -1;
    /**
     * Ring index from 0 to 7 as laid out in the initCellRects diagram; it is added to whole
     * multiples of 8 as an animation's end value.
     */
    private int luckNum = 3; // 最终停止点，下标起始为0
    /**
     * Ring cells alternate between these two colours by index parity; both have zero alpha.
     */
    private int[] cellColors = new int[]{Color.parseColor("#00FFFFFF"), Color.parseColor("#00ffefd6")};
    /**
     * Indexed the same way as cellRects, so it needs at least nine entries; the ninth is drawn in
     * the centre start cell.
     */
    private int[] luckyPrizes = new int[]{R.drawable.prize_vip_6_year, R.drawable.prize_vip_7_day, R.drawable.prize_vip_1_month,
            R.drawable.prize_produce_phone, R.drawable.prize_produce_lego, R.drawable.prize_produce_card,
            R.drawable.prize_vip_3_day, R.drawable.prize_produce_bear, R.drawable.prize_start};
    private ValueAnimator loopAnimator;
    private float prizeY;
    private LuckAnimationListener luckAnimationListener;
    private float prizeX;

    public LuckyView(Context context) {
        this(context, null);
    }

    public LuckyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LuckyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void setLuckAnimationListener(LuckAnimationListener listener) {
        this.luckAnimationListener = listener;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        invalidate();
    }

    /**
     * 设置转盘最终停止位置
     * <br>
     * 详见{@link #luckNum}
     */
    public void setLuckNum(int luckNum) {
        this.luckNum = luckNum;
    }

    public int getLuckNum() {
        return this.luckNum;
    }

    /**
     * 设置转盘显示奖品
     */
    public void setLuckyPrizes(int[] luckyPrizes) {
        this.luckyPrizes = luckyPrizes;
    }

    /**
     * 获取转盘显示奖品
     */
    public int[] getLuckyPrizes() {
        return this.luckyPrizes;
    }

    public void setData(List<String> data) {
        invalidate();
    }

    // 初始化画笔
    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        cellRects = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCells(canvas);
        drawPrizes(canvas);
    }

    private void drawPrizes(Canvas canvas) {
        // The image takes 85% of the cell with 7.5% padding on each side; for example, cellSize
        // 300 gives prizeSize 255 and padding 22.
        int prizeSize = (int) (cellSize * .85);
        int padding = (int) (cellSize * .075);
        for (int index = 0; index < cellRects.size(); index++) {
            RectF rect = cellRects.get(index);
            prizeX = rect.left + padding;
            prizeY = rect.top + padding;
            Bitmap bm = BitmapFactory.decodeResource(getResources(), luckyPrizes[index]);
            Bitmap bitmap = Bitmap.createScaledBitmap(bm, prizeSize, prizeSize, false);
            canvas.drawBitmap(bitmap, prizeX, prizeY, null);
        }
    }

    private void drawCells(Canvas canvas) {
        for (int index = 0; index < cellRects.size(); index++) {
            RectF rect = cellRects.get(index);
            // Index 8 is the centre start cell, so it is never highlighted or tinted.
            if (index == 8) {
                paint.setColor(Color.TRANSPARENT);
            } else {
                if (currentPosition == index) {
                    paint.setColor(Color.parseColor("#edcea9"));
                } else {
                    paint.setColor(cellColors[index % 2]);
                }
            }
            canvas.drawRect(rect, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning true on down keeps this view receiving the rest of the gesture; the flag
            // records whether the press began on the start cell.
            buttonPressed = cellRects.get(8).contains(event.getX(), event.getY());
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && buttonPressed) {
            // The release must also fall inside the start cell, so dragging off it cancels the
            // start.
            if (cellRects.get(8).contains(event.getX(), event.getY())) {
                // 开始抽奖
                if (luckAnimationListener != null) {
                    luckAnimationListener.onStartClick();
                }
            }
            buttonPressed = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The square cell size comes from the smaller side; for example, 900x1200 gives 300.
        cellSize = Math.min(w, h) / 3;

        // initCellRects only appends, so stale rectangles from a previous size must be removed
        // first.
        cellRects.clear();

        initCellRects();
    }

    /**
     * <pre>
     *     --------------
     *     | 0 | 1 | 2  |
     *     ---------------
     *     | 7 |S/T| 3  |
     *     ---------------
     *     | 6 | 5 | 4  |
     *     ---------------
     *</pre>
     */
    private void initCellRects() {
        float viewWidth = getWidth();
        // 初始化上排三个cell
        for (int n = 0; n < 3; n++) {
            // Each cell's left and top edges are inset by strokeWidth, leaving a gap between
            // neighbours.
            RectF r = new RectF(n * cellSize + strokeWidth, strokeWidth, (n + 1) * cellSize, cellSize);
            cellRects.add(r);
        }
        // The right column is aligned to the view's right edge while the left column starts at 0;
        // for example, width 1000 with cellSize 300 puts this cell at 705 to 1000.
        RectF middleRight = new RectF(viewWidth - cellSize + strokeWidth, cellSize + strokeWidth, viewWidth, 2 * cellSize);
        cellRects.add(middleRight);

        // 初始化底排三个，从右到左
        for (int r2c = 3; r2c > 0; r2c--) {
            // r2c runs 3, 2, 1, so the cells go from the rightmost column leftwards, continuing
            // the clockwise ring as indices 4 to 6.
            RectF r = new RectF(viewWidth - (4 - r2c) * cellSize + strokeWidth,
                    cellSize * 2 + strokeWidth,
                    viewWidth - (3 - r2c) * cellSize,
                    cellSize * 3);
            cellRects.add(r);
        }
        RectF middleLeft = new RectF(strokeWidth, 1 * cellSize + strokeWidth, cellSize, 2 * cellSize);
        cellRects.add(middleLeft);
        // 初始化最后一个
        RectF last = new RectF(1 * cellSize + strokeWidth, 1 * cellSize + strokeWidth, 2 * cellSize, 2 * cellSize);
        cellRects.add(last);
    }

    public void startLuckAnimation() {
        stopAnimation();

        // canStart turns false on the first animation frame and true again at the end, so calls
        // made mid-spin are ignored.
        if (!canStart) return;

        // The spin starts at the cell after the current one; the initial -1 gives 0.
        int fromPosition = (currentPosition + 1) % 8; // 起始位置
        int loopCount = this.loopCount; // 旋转圈数
        int stopPosition = luckNum; //停止位置
        // The end value is always congruent to luckNum modulo 8; for example, 5 loops and luckNum
        // 3 give 43, and 43 % 8 = 3.
        final ValueAnimator animator = ValueAnimator.ofInt(fromPosition, loopCount * 8 + stopPosition).setDuration(5000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            int pos = value % 8;
            setCurrentPosition(pos);
            canStart = false;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                canStart = true;
                // Remembers where the spin stopped so the next loop animation begins there.
                startPosition = luckNum; // 记录下停留的位置
                if (null != luckAnimationListener) {
                    luckAnimationListener.onLuckAnimationEnd();
                }
            }
        });
        animator.start();
    }

    public void startLoopAnimation() {
        // Uses the same end value as the luck animation, but restarts linearly from startPosition
        // every 2500 ms with no end.
        loopAnimator = ValueAnimator.ofInt(startPosition, loopCount * 8 + luckNum).setDuration(2500);
        loopAnimator.setRepeatMode(ValueAnimator.RESTART);
        loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loopAnimator.setInterpolator(new LinearInterpolator());
        loopAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            int pos = value % 8;
            setCurrentPosition(pos);
        });
        loopAnimator.start();
    }

    public void stopAnimation() {
        if (null != loopAnimator) {
            // Listeners are detached before end(), so jumping to the final value does not move the
            // highlight.
            loopAnimator.removeAllUpdateListeners();
            loopAnimator.end();
            // The highlight resets to cell 0 only once a loop animator has been created, and it
            // does so on every later call.
            setCurrentPosition(0);
        }
    }

    /**
     * Callbacks for a completed tap on the start cell and for the end of the luck animation.
     */
    public interface LuckAnimationListener {
        void onStartClick();

        void onLuckAnimationEnd();
    }
}
