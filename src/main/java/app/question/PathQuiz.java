/*
 * Question type that builds a PathQuizView over the same data. parseAnswer stores in data how many
 * bracketed groups the answer string holds, one per path to draw.
 */
package app.question;

import android.content.Context;

import app.util.RegexUtil;

import io.zenrozo.lr.model.LRData;

import java.io.Serializable;
import java.util.ArrayList;

public class PathQuiz extends QuestionBase implements Serializable {

    public PathQuiz(LRData data) {
        super(data);
    }

    @Override
    public QuestionView createView(Context context, QuestionBase.QuestionCallback callback) {
        return new PathQuizView(context, data, callback);
    }

    @Override
    public void parseAnswer() {
        ArrayList<String> matchedList = RegexUtil.findAll("\\[.*?\\]", data.getAnswer());
        data.setCount(matchedList.size());
    }
}
