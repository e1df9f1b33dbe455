/*
 * Lets the user tap a box on the question image and type its number on an on-screen keypad.
 * parseAnswer turns each bracketed group of the answer string into an AnswerRegion holding the
 * expected digits and a pixel box. A tap goes through selectRegionAt, which picks the box, shows
 * the keypad and clears the typed text. Each key then goes through onKeyInput, which redraws the
 * box with the text and compares it with the answer. A match marks the box solved in
 * correctIndices and notifies the listener; reaching the answer's length without a match counts an
 * error and clears the input.
 */
package app.question;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cunoraz.gifview.library.GifView;

import app.util.RegexUtil;

import io.zenrozo.lr.R;
import io.zenrozo.lr.model.LRData;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NumberQuizView extends QuestionView {

    public View keypadView;
    /**
     * Digits typed for the selected box; null right after a tap and "" after a wrong answer.
     */
    public String typedInput = null;
    public ArrayList<AnswerRegion> answerRegions = new ArrayList<>();

    public NumberQuizView(Context context, LRData data, QuestionBase.QuestionCallback listener) {
        super(context, data, listener);
        initImageView(context);
        initKeypad(context);

        // strokePaint is also used for drawText below, so it is set up as a filled 4 px pen.
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setMaskFilter(null);
    }

    /**
     * The key view's tag string is passed on as the key.
     */
    public void onKeyClick(View v) {
        String key = (String) v.getTag();
        onKeyInput(key);
    }

    /**
     * Pins the error count at Integer.MAX_VALUE, so later errorCount == 0 checks are false, then
     * reveals answer i after i seconds.
     */
    @Override
    public void resetRegions() {
        data.setErrorCount(Integer.MAX_VALUE);
        for (int i = 0; i < answerRegions.size(); i++) {
            AnswerRegion region = answerRegions.get(i);
            flashRegion(region, i);
        }
    }

    /**
     * Needs selectedIndex to name a region, which selectRegionAt sets before the keypad is shown.
     * "hide" only hides the keypad, "delete" on empty input does nothing, and any other key is
     * appended. Matching is an exact string compare, so "07" never equals "7".
     */
    public void onKeyInput(String key) {
        if (key.equals("hide")) {
            keypadView.setVisibility(GONE);
            return;
        }
        if (key.equals("delete")) {
            if (typedInput == null || typedInput.equals(""))
                return;
            else
                typedInput = typedInput.substring(0, typedInput.length() - 1);
        } else {
            typedInput = String.format("%s%s", typedInput == null ? "" : typedInput, key);
        }
        // Redraw the box with the current text before judging it.
        AnswerRegion region = answerRegions.get(selectedIndex);
        showAnswerRegion(region);
        if (typedInput.equals(region.answer)) {
            correctIndices.add(selectedIndex);
            keypadView.setVisibility(GONE);

            listener.onRegionPicked(selectedIndex);
            playSuccessSound();

            if (answerRegions.size() == correctIndices.size()) { //题目完成
                ready = false;
                postDelayed(() -> listener.onAllFinished(), QuestionView.longDelay);
            }
        } else if (region.answer.length() <= typedInput.length()) {
            playErrorSound(data.getErrorCount() == 0);
            data.setErrorCount(data.getErrorCount() + 1);

            // The input is cleared now, but the wrong digits stay on screen until the delayed
            // redraw, which is skipped once another tap has selected a region again.
            typedInput = "";
            postDelayed(() -> {
                if (typedInput != null && answerRegions.get(selectedIndex) == region)
                    showAnswerRegion(region);
            }, QuestionView.shortDelay);
        }
    }

    /**
     * Adds the keypad at the bottom, hidden until a box is tapped; its twelve keys all route
     * through onKeyClick.
     */
    public final void initKeypad(Context context) {
        keypadView = LayoutInflater.from(context).inflate(R.layout.number_keybord, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        keypadView.setLayoutParams(params);
        addView(keypadView, params);

        keypadView.findViewById(R.id.v_01).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_02).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_03).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_04).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_05).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_06).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_07).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_08).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_09).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_00).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_del).setOnClickListener(this::onKeyClick);
        keypadView.findViewById(R.id.v_hide).setOnClickListener(this::onKeyClick);
        keypadView.setVisibility(GONE);
    }

    @Override
    public void parseAnswer() {
        ArrayList<String> matchedList = RegexUtil.findAll("\\[.*?\\]", data.getAnswer());

        for (int i = 0; i < matchedList.size(); i++) {
            String answer = RegexUtil.findFirst("\\d+(\\.\\d+)?", matchedList.get(i));
            String box = RegexUtil.findFirst("\\(.*?\\)", matchedList.get(i));
            ArrayList<String> numbers = RegexUtil.findAll("\\d+(\\.\\d+)?", box);
            float x1 = toPixelX(numbers.get(0));
            float y1 = toPixelY(numbers.get(1));
            float x2 = toPixelX(numbers.get(2));
            float y2 = toPixelY(numbers.get(3));

            answerRegions.add(new AnswerRegion(answer, new RectF(x1, y1, x2, y2)));
        }
    }

    @Override
    public void showHelpView() {
        if (helpView == null) {
            helpView = LayoutInflater.from(getContext()).inflate(R.layout.draw_help, null);
            GifView gifView = helpView.findViewById(R.id.gif);
            gifView.setGifResource(R.drawable.draw_number);
            TextView titleView = helpView.findViewById(R.id.draw_title);
            titleView.setText(R.string.test_draw_number);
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

    /**
     * Draws the box and its answer after delaySeconds × 1000 ms. The text baseline sits textSize/3
     * below the centre, e.g. 10 px for 30 px text.
     */
    public final void flashRegion(AnswerRegion region, int delaySeconds) {
        postDelayed(() -> {
            drawCanvas.drawRect(region.bounds, dashPaint);
            drawCanvas.drawText(region.answer, region.bounds.centerX(), region.bounds.centerY() + strokePaint.getTextSize() / 3, strokePaint);
            invalidate();
        }, delaySeconds * 1000);
    }

    @Override
    public boolean onImageTouch(MotionEvent event) {
        // Only touch-down selects; other actions just redraw and are still consumed.
        if (!ready)
            return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            selectRegionAt(event.getX(), event.getY());
        invalidate();
        return true;
    }

    /**
     * Taps inside a solved box are ignored outright. Otherwise the image is repainted with the
     * solved boxes, and the first box holding the point is selected with a fresh, empty input and
     * the keypad shown. If no box holds the point, the keypad is hidden and selectedIndex keeps
     * its old value.
     */
    public final void selectRegionAt(float x, float y) {
        //点击的位置在已回答的区域
        for (Integer idx : correctIndices) {
            if (answerRegions.get(idx).bounds.contains(x, y))
                return;
        }

        refreshImage();
        for (Integer idx : correctIndices) {
            AnswerRegion region = answerRegions.get(idx);
            drawCanvas.drawRect(region.bounds, dashPaint);
            drawCanvas.drawText(region.answer, region.bounds.centerX(), region.bounds.centerY() + strokePaint.getTextSize() / 3, strokePaint);
        }

        for (int i = 0; i < answerRegions.size(); i++) {
            AnswerRegion region = answerRegions.get(i);
            if (region.bounds.contains(x, y)) {
                selectedIndex = i;
                drawCanvas.drawRect(region.bounds, dashPaint);
                keypadView.setVisibility(VISIBLE);
                typedInput = null;
                break;
            } else
                keypadView.setVisibility(GONE);
        }
    }

    /**
     * Repaints the base image and draws the selected box with typedInput, then draws the solved
     * boxes with their answers on top.
     */
    public final void showAnswerRegion(AnswerRegion region) {
        refreshImage();

        drawCanvas.drawRect(region.bounds, dashPaint);
        drawCanvas.drawText(typedInput, region.bounds.centerX(), region.bounds.centerY() + strokePaint.getTextSize() / 3, strokePaint);
        //重绘已回答的区域
        for (Integer idx : correctIndices) {
            AnswerRegion answerRegion = answerRegions.get(idx);
            drawCanvas.drawRect(answerRegion.bounds, dashPaint);
            drawCanvas.drawText(answerRegion.answer, answerRegion.bounds.centerX(), answerRegion.bounds.centerY() + strokePaint.getTextSize() / 3, strokePaint);
        }
        invalidate();
    }

    /**
     * Expected answer text and pixel box of one blank.
     */
    public class AnswerRegion {
        public String answer;
        public RectF bounds;

        public AnswerRegion(String answer, RectF bounds) {
            this.answer = answer;
            this.bounds = bounds;
        }
    }
}
