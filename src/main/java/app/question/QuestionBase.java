/*
 * Serializable question model wrapping one LRData. createQuestion picks the subclass from the
 * answer's prefix. Each subclass parses the answer when it is constructed and builds its
 * QuestionView with a QuestionCallback.
 */
package app.question;

import android.content.Context;

import app.util.RegexUtil;

import io.zenrozo.lr.model.LRData;

import java.io.Serializable;

public abstract class QuestionBase implements Serializable {

    public LRData data;

    public QuestionBase(LRData data) {
        this.data = data;
        // Runs inside the base constructor, before any subclass field initializers, so overrides
        // can rely only on data.
        parseAnswer();
    }

    public static QuestionBase createQuestion(LRData data) {
        String ans = data.getAnswer();
        // An answer such as d{[...]} gives a ColorQuestion, p{ and pv{ both give PathQuiz, and
        // anything unmatched falls back to ClickCountQuestion.
        if (RegexUtil.matches("^p\\{.*\\}$", ans)) {
            return new PathQuiz(data);
        } else if (RegexUtil.matches("^pv\\{.*\\}$", ans)) {
            return new PathQuiz(data);
        } else if (RegexUtil.matches("^c\\{.*\\}$", ans)) {
            return new CircleQuiz(data);
        } else if (RegexUtil.matches("^w\\{.*\\}$", ans)) {
            return new NumberQuiz(data);
        } else if (RegexUtil.matches("^d\\{.*\\}$", ans)) {
            return new ColorQuestion(data);
        } else {
            return new ClickCountQuestion(data);
        }
    }

    public LRData getData() {
        return data;
    }

    public abstract QuestionView createView(Context context, QuestionCallback listener);

    public abstract void parseAnswer();

    /**
     * ClickCountQuestion overrides this to return 1.
     */
    public int getCount() {
        return data.getCount();
    }

    public interface QuestionCallback extends Serializable {
        void onWrongPick(int regionIndex);

        void onRegionPicked(int regionIndex);

        void onAnswerSelected(String point);

        void onAllFinished();
    }
}
