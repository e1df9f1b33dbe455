/*
 * Base frame for a question screen that stacks a title, a LoadingImageView and any subclass
 * overlays. When the image loads, onImageReady records the scale and offsets that map answer
 * coordinates to view pixels, makes a drawable copy of the picture and only then lets the subclass
 * parse its answer. Subclasses draw marks with dashPaint and strokePaint onto drawCanvas and
 * report progress through listener.
 */
package app.question;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DeviceInfo;
import app.util.SoundManager;

import io.zenrozo.lr.R;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;

public abstract class QuestionView extends FrameLayout implements
        LoadingImageView.ImageLoadCallback {

    /**
     * Shared by every question view; ColorPickQuestionView waits longDelay before calling
     * onAllFinished.
     */
    public static int shortDelay = 500;
    public static int longDelay = 1500;
    /**
     * Stays -1 until onImageReady supplies the real mapping.
     */
    public float scale = -1;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Set once the image is ready; subclasses check it before handling touches.
     */
    public boolean ready = false;
    public LRData data;
    public LoadingImageView imageView;
    public Bitmap sourceBitmap;
    public Paint dashPaint;
    public Paint strokePaint;
    /**
     * -1 means no region is selected yet.
     */
    public int selectedIndex = -1;
    /**
     * Indices of regions already answered correctly.
     */
    public ArrayList<Integer> correctIndices = new ArrayList<>();
    /**
     * Draws into the copy shown by imageView and is replaced on each refreshImage.
     */
    public Canvas drawCanvas;
    public QuestionBase.QuestionCallback listener;
    public Matrix matrix = new Matrix();
    public View helpView;

    public QuestionView(Context context) {
        super(context);
    }

    @Override
    public void onImageReady(float scale, int offsetX, int offsetY,
                             Bitmap result) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        sourceBitmap = result;
        ready = true;
        refreshImage();
        // parseAnswer has to follow the scale and offset assignments, because region bounds are
        // computed from them.
        parseAnswer();
        // Reports -1, an index no region has, once the picture is ready.
        listener.onWrongPick(-1);
    }

    public QuestionView(Context context, LRData lrData,
                        QuestionBase.QuestionCallback listener) {
        this(context);
        this.data = lrData;
        this.listener = listener;
        initPaints(context);
    }

    public abstract void resetRegions();

    public abstract void parseAnswer();

    public abstract void showHelpView();

    public final void addTitle(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = DeviceInfo.dpToPx(context, 10);
        textView.setPadding(padding, 0, padding, 0);
        textView.setText(data.getTitle());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Added before subclasses add the image view, so the high Z keeps the title drawn on top.
        textView.setZ(1000);
        textView.setTextColor(getResources().getColor(R.color.purple_500));
        addView(textView);
    }

    public final void initPaints(Context context) {
        addTitle(context);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setDither(true);
        // Dashes of 12 px with 12 px gaps give the 6 px blue outline used to mark regions.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{12f, 12f}, 0f));
        dashPaint.setStrokeWidth(6f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.parseColor("#0000FF"));
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(12f);
        strokePaint.setColor(context.getResources().getColor(R.color
                .colorPrimary));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setSubpixelText(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextSize(64f);
        // The SOLID blur keeps the shape opaque and adds a 3 px halo outside it.
        strokePaint.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter
                .Blur.SOLID));
        strokePaint.setPathEffect(new CornerPathEffect(10));
    }

    /**
     * Each call starts from a fresh mutable copy of sourceBitmap, so earlier marks vanish and the
     * source is never drawn on. It requires onImageReady and initImageView to have run.
     */
    public void refreshImage() {
        if (drawCanvas != null) drawCanvas = null;
        Bitmap canvasBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawCanvas = new Canvas(canvasBitmap);
        drawCanvas.drawBitmap(canvasBitmap, matrix, null);
        imageView.setImageBitmap(canvasBitmap);
    }

    public void playSuccessSound() {
        SoundManager.play(getContext(), R.raw.all_right_01);
    }

    public void initImageView(Context context) {
        // Passing this as the callback routes the loaded bitmap to onImageReady and touches to
        // onImageTouch.
        imageView = new LoadingImageView(context, data, this);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = DeviceInfo.dpToPx(context, 10);
        params.topMargin = DeviceInfo.dpToPx(context, 30);
        params.rightMargin = DeviceInfo.dpToPx(context, 10);
        params.bottomMargin = DeviceInfo.dpToPx(context, 15);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    public float toPixelY(String y) {
        // Maps image units to view pixels; for example, y = 100 with scale 0.5 and offsetY 20
        // gives 70.
        return Float.parseFloat(y) * scale + offsetY;
    }

    public float toPixelX(String x) {
        return Float.parseFloat(x) * scale + offsetX;
    }

    public void playErrorSound(boolean firstError) {
        // The first error plays error_01 and later errors play error_02.
        SoundManager.play(getContext(), firstError ? R.raw.error_01
                : R.raw.error_02);
    }

    /**
     * Fades the help overlay to 0.2 alpha over 500 ms and removes it when the animation ends. Does
     * nothing if no help was ever built.
     */
    public void showHelp() {
        if (helpView != null) {
            ObjectAnimator hide = ObjectAnimator
                    .ofFloat(helpView, "alpha", 1f, 0.2f).setDuration(500);
            hide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    removeView(helpView);
                }
            });
            hide.start();
        }
    }

    /**
     * Cancels the pending image request and frees the source bitmap; refreshImage must not be
     * called afterwards.
     */
    public void release() {
        imageView.cancelRequest();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
    }
}
