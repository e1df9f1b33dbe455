/*
 * VIP prompt used by TestActivity, where both buttons first stop the activity's audio player if
 * one exists. Cancel closes the dialog and finishes the test. Confirm starts BuyNewActivity and
 * leaves the dialog and the test in place.
 */
package app.listener;

import ui.dialog.CustomDialog;
import app.ui.VipDialog;

import io.zenrozo.lr.activity.BuyNewActivity;
import io.zenrozo.lr.activity.TestActivity;

public class TestDialogListener extends VipDialog {

    public final TestActivity activity;

    public TestDialogListener(TestActivity activity, String title, String content, String cancelButton, String confirmButton) {
        super(title, content, cancelButton, confirmButton);
        this.activity = activity;
    }

    @Override
    public void onCancel(CustomDialog dialog) {
        // The player can be null, so it is stopped only when present.
        if (TestActivity.getAudioPlayer(activity) != null) {
            TestActivity.getAudioPlayer(activity).stop();
        }
        dialog.dismiss();
        activity.finish();
    }

    @Override
    public void onConfirm(CustomDialog dialog) {
        if (TestActivity.getAudioPlayer(activity) != null) {
            TestActivity.getAudioPlayer(activity).stop();
        }
        BuyNewActivity.start(activity);
    }
}
