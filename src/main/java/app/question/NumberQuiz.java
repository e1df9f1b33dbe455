/*
 * Question type whose view is a NumberQuizView over the same data. parseAnswer counts the
 * bracketed groups in the answer string and stores that count in data, e.g. three "[...]" groups
 * give 3.
 */
package app.question;

import android.content.Context;

import app.util.RegexUtil;

import io.zenrozo.lr.model.LRData;

import java.io.Serializable;
import java.util.ArrayList;

public class NumberQuiz extends QuestionBase implements Serializable {

    public NumberQuiz(LRData data) {
        super(data);
    }

    @Override
    public QuestionView createView(Context context, QuestionBase.QuestionCallback callback) {
        return new NumberQuizView(context, data, callback);
    }

    @Override
    public void parseAnswer() {
        ArrayList<String> matchedList = RegexUtil.findAll("\\[.*?\\]", data.getAnswer());
        data.setCount(matchedList.size());
    }
}
