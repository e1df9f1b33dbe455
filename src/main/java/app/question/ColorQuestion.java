/*
 * Question for d{ answers that builds a ColorPickQuestionView. At construction it stores the
 * number of bracket groups in the answer as the data's count, so three groups give a count of 3.
 */
package app.question;

import android.content.Context;

import app.util.RegexUtil;

import io.zenrozo.lr.model.LRData;

import java.io.Serializable;
import java.util.ArrayList;

public class ColorQuestion extends QuestionBase implements Serializable {
    public ColorQuestion(LRData data) {
        super(data);
    }

    @Override
    public QuestionView createView(Context context, QuestionCallback callback) {
        return new ColorPickQuestionView(context, data, callback);
    }

    @Override
    public void parseAnswer() {
        ArrayList<String> parts = RegexUtil.findAll("\\[.*?\\]", data.getAnswer());
        data.setCount(parts.size());
    }
}
