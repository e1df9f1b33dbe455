/*
 * Forwards the photo-source choice from a picker dialog to BabyAddActivity.pickPhoto, passing the
 * activity and whether the camera was chosen.
 */
package app.listener;

import ui.dialog.PickerDialogView;

import io.zenrozo.lr.activity.BabyAddActivity;

public class BabyAddListener extends PickerDialogView {
    public final BabyAddActivity activity;

    public BabyAddListener(BabyAddActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSourceChosen(boolean fromCamera) {
        BabyAddActivity.pickPhoto(activity, fromCamera);
    }
}
