/*
 * Fallback question that QuestionBase.createQuestion uses when no answer prefix matches. It parses
 * nothing, shows a ClickCountQuestionView and reports a count of 1 whatever the data holds.
 */
package app.question;

import android.content.Context;

import io.zenrozo.lr.model.LRData;

import java.io.Serializable;

public class ClickCountQuestion extends QuestionBase implements Serializable {
    public ClickCountQuestion(LRData data) {
        super(data);
    }

    @Override
    public QuestionView createView(Context context, QuestionCallback listener) {
        return new ClickCountQuestionView(context, data, listener);
    }

    @Override
    public void parseAnswer() {

    }

    @Override
    public int getCount() {
        return 1;
    }
}
