/*
 * Coloring question drawn over a loaded picture. Each answer group gives an oval region and a list
 * of colors whose first entry is the correct one. Touching a region outlines it and opens a bottom
 * palette of that region's colors in shuffled order; picking a color paints the region and checks
 * it against the first entry. All drawing goes onto the fresh copy that refreshImage makes, so
 * each redraw first repaints the solved regions from correctIndices. When every region is solved,
 * touches stop and the listener hears onAllFinished.
 */
package app.question;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cunoraz.gifview.library.GifView;

import app.util.DeviceInfo;
import app.util.RegexUtil;

import de.hdodenhof.circleimageview.CircleImageView;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("ViewConstructor")
public class ColorPickQuestionView extends QuestionView {

    /**
     * Row inside selectorView that holds the swatches; it is rebuilt on every region selection.
     */
    public LinearLayout colorContainer;
    /**
     * Swatch height in pixels, converted from 60 dp for the device density.
     */
    public int swatchSize;
    public View selectorView;
    public Context context;
    /**
     * Filled by parseAnswer in answer order, so a position here matches the indices kept in
     * selectedIndex and correctIndices.
     */
    public ArrayList<ColorRegion> regions = new ArrayList<>();

    public ColorPickQuestionView(Context context, LRData data, QuestionBase.QuestionCallback callback) {
        super(context, data, callback);
        this.context = context;
        initImageView(context);
        swatchSize = DeviceInfo.dpToPx(context, 60);
        // Added after the image view, so the palette is drawn above the picture in the
        // FrameLayout.
        initPalette();
    }

    /**
     * Every swatch shares one LayoutParams with width 0 and weight 1, so n colors split the row
     * into n equal cells of swatchSize height. The color string is kept as the tag and is passed
     * to onColorPicked on tap.
     */
    public final void addColorSwatches(ArrayList<String> colors) {
        colorContainer.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                swatchSize);
        layoutParams.weight = 1;
        for (String color : colors) {
            CircleImageView circle = new CircleImageView(context);
            circle.setBorderWidth(DeviceInfo.dpToPx(context, 2));
            circle.setBorderColor(getResources().getColor(R.color.white));
            circle.setTag(color);
            ColorDrawable drawable = new ColorDrawable(Color.parseColor(color));
            circle.setImageDrawable(drawable);
            circle.setLayoutParams(layoutParams);
            circle.setOnClickListener(v -> onColorPicked(color));
            colorContainer.addView(circle, layoutParams);
        }
        // Made visible here; initPalette and a correct pick leave it hidden.
        selectorView.setVisibility(VISIBLE);
    }

    @Override
    public void resetRegions() {
        // Sets the error count to Integer.MAX_VALUE, then shows every region in its correct color.
        // Region i is flashed after i seconds, so with three regions the last one appears at 2000
        // ms.
        data.setErrorCount(Integer.MAX_VALUE);
        for (int i = 0; i < regions.size(); i++) {
            flashRegion(regions.get(i), i);
        }
    }

    public void onColorPicked(String color) {
        // Starts from a clean copy, which wipes any earlier wrong color, then repaints every
        // solved region in its correct color before the current pick.
        refreshImage();
        for (Integer index : correctIndices) {
            ColorRegion area = regions.get(index);
            strokePaint.setColor(Color.parseColor(area.colors.get(0)));
            // setColor replaces the alpha with the parsed color's own, so the 120 alpha has to be
            // applied after every setColor.
            strokePaint.setAlpha(120);
            drawCanvas.drawOval(area.bounds, dashPaint);
            drawCanvas.drawOval(area.bounds, strokePaint);
        }
        ColorRegion pickedRegion = regions.get(selectedIndex);
        strokePaint.setColor(Color.parseColor(color));
        strokePaint.setAlpha(120);
        drawCanvas.drawOval(pickedRegion.bounds, dashPaint);
        drawCanvas.drawOval(pickedRegion.bounds, strokePaint);
        invalidate();
        // Only a region's first color counts as correct; its other colors are the wrong choices
        // offered in the palette.
        if (pickedRegion.colors.get(0).equals(color)) {
            correctIndices.add(selectedIndex);
            listener.onRegionPicked(selectedIndex);
            playSuccessSound();
            selectorView.setVisibility(GONE);
            if (correctIndices.size() == regions.size()) {
                // ready goes false so onImageTouch ignores taps during the longDelay wait before
                // onAllFinished.
                ready = false;
                postDelayed(() -> listener.onAllFinished(), longDelay);
            }
        } else {
            // The count is read before it is incremented, so the first wrong pick plays error_01
            // and later ones play error_02.
            playErrorSound(data.getErrorCount() == 0);
            data.setErrorCount(data.getErrorCount() + 1);
        }
    }

    @Override
    public void parseAnswer() {
        // Runs from onImageReady after scale and offsets are set, because toPixelX and toPixelY
        // need them. Each bracket group holds hex colors and one parenthesized box whose first
        // four numbers are left, top, right and bottom in image units. For example, (10,20,110,80)
        // with scale 0.5, offsetX 30 and offsetY 0 gives bounds 35, 10, 85, 40.
        ArrayList<String> parts = RegexUtil.findAll("\\[.*?\\]",
                data.getAnswer());
        for (int i = 0; i < parts.size(); i++) {
            ColorRegion area = new ColorRegion();
            String part = parts.get(i);
            area.colors = RegexUtil.findAll("#[0-9A-Fa-f]{3,8}", part);
            String box = RegexUtil.findFirst("\\(.*?\\)", part);
            ArrayList<String> numbers = RegexUtil.findAll("\\d+(\\.\\d+)?", box);
            area.bounds = new RectF(toPixelX(numbers.get(0)), toPixelY(numbers.get(1)),
                    toPixelX(numbers.get(2)), toPixelY(numbers.get(3)));
            regions.add(area);
        }
        // Switches the shared strokePaint to FILL, so region ovals are painted solid instead of
        // outlined.
        strokePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void showHelpView() {
        // Inflated on the first call and reused afterwards.
        if (helpView == null) {
            helpView = LayoutInflater.from(getContext()).inflate(
                    R.layout.draw_help, null);
            GifView gifView = helpView.findViewById(R.id.gif);
            gifView.setGifResource(R.drawable.draw_color);
            TextView textView = helpView.findViewById(R.id.draw_title);
            textView.setText(R.string.test_draw_color);
        }
        // Returns early if the help is already showing, since adding a view that already has a
        // parent would throw.
        if (helpView.isAttachedToWindow()) return;
        // A tap on the help passes it to showHelp, which fades it out and removes it.
        helpView.setOnClickListener(v -> showHelp());
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        addView(helpView, layoutParams);
        ObjectAnimator show = ObjectAnimator.ofFloat(helpView, "alpha", 0.2f, 1f)
                .setDuration(1000);
        show.start();
    }

    /**
     * Inflated once at construction and kept hidden until a region is selected; later only the
     * swatch row inside it changes.
     */
    public final void initPalette() {
        selectorView = LayoutInflater.from(context).inflate(R.layout.color_selector, null);
        colorContainer = selectorView.findViewById(R.id.container);
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        selectorView.setLayoutParams(layoutParams);
        addView(selectorView);
        selectorView.setVisibility(GONE);
    }

    public final void shuffleColors() {
        // Shuffles a copy because region.colors must keep the correct color at index 0 for
        // onColorPicked.
        ArrayList<String> copy = new ArrayList<>(regions.get(selectedIndex).colors);
        Collections.shuffle(copy);
        addColorSwatches(copy);
    }

    public final void flashRegion(ColorRegion area, int index) {
        // The delay grows by one second per index, so the regions are revealed one after another.
        postDelayed(() -> {
            drawCanvas.drawOval(area.bounds, dashPaint);
            strokePaint.setColor(Color.parseColor(area.colors.get(0)));
            strokePaint.setAlpha(120);
            drawCanvas.drawOval(area.bounds, strokePaint);
            invalidate();
        }, index * 1000);
    }

    @Override
    public boolean onImageTouch(MotionEvent event) {
        // Touches are not consumed until the image has loaded, or once every region is solved.
        if (!ready) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN selects a region. Returning true keeps the rest of the gesture
            // coming, and those events only trigger invalidate.
            selectRegionAt(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }

    /**
     * A touch inside an already solved region is ignored before anything is redrawn. Otherwise the
     * image is reset and the solved regions are repainted. The lowest-index region containing the
     * point then becomes selectedIndex, with a dashed outline and a freshly shuffled palette.
     */
    public final void selectRegionAt(float x, float y) {
        for (Integer index : correctIndices) {
            ColorRegion region = regions.get(index);
            if (region.bounds.contains(x, y)) return;
        }
        refreshImage();
        for (Integer index : correctIndices) {
            ColorRegion area = regions.get(index);
            drawCanvas.drawOval(area.bounds, dashPaint);
            strokePaint.setColor(Color.parseColor(area.colors.get(0)));
            strokePaint.setAlpha(120);
            drawCanvas.drawOval(area.bounds, strokePaint);
        }
        for (int i = 0; i < regions.size(); i++) {
            ColorRegion region = regions.get(i);
            if (region.bounds.contains(x, y)) {
                selectedIndex = i;
                drawCanvas.drawOval(region.bounds, dashPaint);
                shuffleColors();
                return;
            }
            // Each region checked without a hit hides the palette. A later hit shows it again
            // through shuffleColors and addColorSwatches.
            selectorView.setVisibility(GONE);
        }
    }

    /**
     * colors[0] is the answer and the whole list forms the palette; bounds are already in view
     * pixels from toPixelX and toPixelY.
     */
    public class ColorRegion {

        public ArrayList<String> colors;
        public RectF bounds;
    }
}
