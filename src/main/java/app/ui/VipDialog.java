/*
 * An abstract two-button dialog that fills in a title and content and leaves both button actions
 * to subclasses. A null button text keeps whatever label the layout already shows.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import io.zenrozo.lr.R;

import ui.dialog.BaseDialogView;
import ui.dialog.CustomDialog;

public abstract class VipDialog extends BaseDialogView {
    public String title;
    public String content;
    public String cancelText;
    public String confirmText;

    public VipDialog(String title, String content, String cancelText, String confirmText) {
        this(title, content);
        this.cancelText = cancelText;
        this.confirmText = confirmText;
    }

    /**
     * Leaves cancelText and confirmText null, so the layout's own button labels are used.
     */
    public VipDialog(String title, String content) {
        super(R.layout.dialog_vip);
        this.title = title;
        this.content = content;
    }

    @Override
    public void onBind(CustomDialog dialog, View view) {
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        TextView contentView = view.findViewById(R.id.content);
        contentView.setText(content);
        TextView cancel = view.findViewById(R.id.cancel);
        if (cancelText != null) cancel.setText(cancelText);
        // A view keeps only one click listener, so the listener set below replaces this one. The
        // cancel button therefore only calls onCancel, which must dismiss the dialog if it should
        // close.
        cancel.setOnClickListener((v)-> {
            dialog.dismiss();
        });

        TextView confirm = view.findViewById(R.id.confirm);
        if (confirmText != null) confirm.setText(confirmText);
        // Confirm does not dismiss the dialog itself; onConfirm decides whether to.
        confirm.setOnClickListener((v)-> {
            onConfirm(dialog);
        });
        cancel.setOnClickListener((v)-> {
            onCancel(dialog);
        });
    }

    abstract public void onCancel(CustomDialog dialog);

    abstract public void onConfirm(CustomDialog dialog);
}
