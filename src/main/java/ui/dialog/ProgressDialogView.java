/*
 * Content that only shows the dialog_progress layout; onBind wires nothing, so it has no controls
 * of its own.
 */
package ui.dialog;

import android.view.View;

import io.zenrozo.dialog.R;

public class ProgressDialogView extends BaseDialogView {

    public ProgressDialogView() {
        super(R.layout.dialog_progress);
    }

    @Override
    public void onBind(CustomDialog dialog, View view) {
    }
}
