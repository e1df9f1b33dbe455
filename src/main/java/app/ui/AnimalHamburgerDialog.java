/*
 * Follows the same flow as AnimalDialog, but with its own layout and plain strings instead of
 * resource ids for the title, tips and button. The go button dismisses the dialog and then calls
 * onGoClick.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.zenrozo.lr.R;

import ui.dialog.BaseDialogView;
import ui.dialog.CustomDialog;

public class AnimalHamburgerDialog extends BaseDialogView {
    public int imageResId;
    public String title;
    public String tips;
    public String buttonText;

    public AnimalHamburgerDialog(int image, String title, String tips, String button) {
        super(R.layout.animal_hamburger_dialog_view);
        this.imageResId = image;
        this.title = title;
        this.tips = tips;
        this.buttonText = button;
    }

    @Override
    public void onBind(CustomDialog dialog, View rootView) {
        ImageView imageView = rootView.findViewById(R.id.image);
        imageView.setImageResource(imageResId);

        TextView titleV = rootView.findViewById(R.id.dialog_title);
        // setText with a null string shows an empty view instead of throwing.
        titleV.setText(title);

        TextView tipsV = rootView.findViewById(R.id.dialog_title_tips);
        tipsV.setText(tips);

        rootView.findViewById(R.id.close).setOnClickListener((v) -> {
            dialog.dismiss();
        });
        TextView buttonV = rootView.findViewById(R.id.go);
        buttonV.setText(buttonText);
        buttonV.setOnClickListener((v) -> {
            dialog.dismiss();
            onGoClick();
        });
    }

    /**
     * Does nothing by default; subclasses override it to act on the go button.
     */
    public void onGoClick() { }
}
