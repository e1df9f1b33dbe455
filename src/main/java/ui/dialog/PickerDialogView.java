/*
 * Content for choosing an image source from the dialog_image layout: the camera and album rows
 * dismiss the dialog and then report the choice through onSourceChosen, while cancel only
 * dismisses.
 */
package ui.dialog;

import android.view.View;

import io.zenrozo.dialog.R;

public abstract class PickerDialogView extends BaseDialogView {
    public PickerDialogView() {
        super(R.layout.dialog_image);
    }

    @Override
    public void onBind(final CustomDialog dialog, View view) {
        view.findViewById(R.id.tv_open_camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss runs first, so the dismiss listener fires and any exit animation starts
                // before onSourceChosen is called.
                dialog.dismiss();
                PickerDialogView.this.onSourceChosen(true);
            }
        });
        view.findViewById(R.id.tv_open_album).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                PickerDialogView.this.onSourceChosen(false);
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * @param fromCamera true 为拍照，false 为相册
     */
    public abstract void onSourceChosen(boolean fromCamera);
}
