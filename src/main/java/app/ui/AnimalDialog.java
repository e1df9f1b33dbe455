/*
 * A dialog view whose onBind fills an image, title, tips and button label from resource ids. Close
 * only dismisses the dialog, while the go button dismisses it and then calls onGoClick.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.zenrozo.lr.R;

import ui.dialog.BaseDialogView;
import ui.dialog.CustomDialog;

public class AnimalDialog extends BaseDialogView {
    public int imageResId;
    public int titleResId;
    public int tipsResId;
    public int buttonResId;

    public AnimalDialog(int image, int title, int tips, int button) {
        super(R.layout.animal_dialog_view);
        this.imageResId = image;
        this.titleResId = title;
        this.tipsResId = tips;
        this.buttonResId = button;
    }

    @Override
    public void onBind(CustomDialog dialog, View rootView) {
        ImageView imageView = rootView.findViewById(R.id.image);
        imageView.setImageResource(imageResId);

        TextView titleV = rootView.findViewById(R.id.dialog_title);
        titleV.setText(titleResId);

        TextView tipsV = rootView.findViewById(R.id.dialog_title_tips);
        tipsV.setText(tipsResId);

        rootView.findViewById(R.id.close).setOnClickListener((v) -> {
            dialog.dismiss();
        });
        TextView buttonV = rootView.findViewById(R.id.go);
        buttonV.setText(buttonResId);
        buttonV.setOnClickListener((v) -> {
            // Dismissing comes before onGoClick, so the hook runs with the dialog already closing.
            dialog.dismiss();
            onGoClick();
        });
    }

    public void onGoClick() {
        // The base version throws NullPointerException, so any instance whose go button can be
        // tapped must override this method.
        throw new NullPointerException();
    }
}
