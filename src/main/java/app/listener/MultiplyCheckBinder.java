/*
 * Builds a small arithmetic check inside a dialog. It shows two random numbers and watches the
 * input field until the typed value equals their product. On a match it waits 500 ms, then closes
 * the dialog, asks the test's current LRFragment to show its help and marks the current question's
 * data as having used help.
 */
package app.listener;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ui.widget.TextChangeWatcher;
import ui.dialog.BaseDialogView;
import ui.dialog.CustomDialog;
import app.util.RandomUtils;
import app.util.StringUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.zenrozo.lr.R;
import io.zenrozo.lr.activity.TestActivity;
import io.zenrozo.lr.aq.LRFragment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MultiplyCheckBinder extends BaseDialogView {

    public final TestActivity activity;

    public MultiplyCheckBinder(TestActivity activity, int layout) {
        super(layout);
        this.activity = activity;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBind(CustomDialog dialog, View v) {
        TextView textView = v.findViewById(R.id.text);
        EditText editText = v.findViewById(R.id.result);
        int r1 = RandomUtils.nextInt(0, 9);
        int r2 = RandomUtils.nextInt(0, 9);
        textView.setText(String.format(Locale.getDefault(), "%d * %d = ", r1, r2));
        editText.addTextChangedListener(new TextChangeWatcher(editText, s -> {
            // Empty input is skipped so parseInt never sees an empty string. A partial entry such
            // as 1, on the way to 12 for 3 * 4, just fails the comparison and the check keeps
            // waiting.
            if (StringUtils.isNotEmpty(new CharSequence[]{s})) {
                int result = Integer.parseInt(s);
                if (result == r1 * r2) {
                    // Observable.timer emits on RxJava's computation scheduler, so observeOn moves
                    // the dismissal and the view calls onto the main thread. The returned
                    // subscription is not kept, which is what the CheckResult suppression covers.
                    Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> {
                                dialog.dismiss();
                                ((LRFragment) TestActivity.getFragments(activity).get(TestActivity.getCurrentIndex(activity)))
                                        .showHelp();
                                TestActivity.getCurrentData(activity).getData().setUseHelp(true);
                            });
                }
            }
        }));
    }
}
