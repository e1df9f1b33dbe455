/*
 * Question view with no drawn regions. Each tap on the view reports the next index to the
 * listener, and once the taps reach the data's count the next tap ends the question.
 */
package app.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import io.zenrozo.lr.model.LRData;

@SuppressLint("ViewConstructor")
public class ClickCountQuestionView extends QuestionView {

    public int clickCount = 0;

    public ClickCountQuestionView(Context context, LRData data,
                                  QuestionBase.QuestionCallback listener) {
        super(context, data, listener);
        initImageView(context);
        setOnClickListener(v -> {
            // With a count of 2, the first two taps report regions 0 and 1 and the third calls
            // onAllFinished. clickCount then stays at 2, so every later tap calls onAllFinished
            // again.
            if (clickCount == data.getCount()) {
                listener.onAllFinished();
            } else {
                listener.onRegionPicked(clickCount);
                clickCount++;
            }
        });
    }

    @Override
    public void resetRegions() {
    }

    @Override
    public void parseAnswer() {
    }

    @Override
    public void showHelpView() {

    }

    @Override
    public boolean onImageTouch(MotionEvent event) {
        return false;
    }
}
