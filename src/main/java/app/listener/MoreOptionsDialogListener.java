/*
 * List dialog for MoreActivity that acts on the one message it was built with. The item at
 * position 0 copies that message and the item at position 1 shares it, both through ShareUtils.
 */
package app.listener;

import ui.dialog.CustomDialog;
import ui.dialog.ListDialogView;

import app.api.ShareUtils;

import io.zenrozo.lr.activity.MoreActivity;

import java.util.List;

public class MoreOptionsDialogListener extends ListDialogView {
    public final MoreActivity activity;
    public final String message;

    public MoreOptionsDialogListener(MoreActivity activity, List<ListItem> listItems, String message) {
        super(listItems);
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onItemClick(CustomDialog dialog, int position, ListItem data) {
        // The dialog is closed before the switch, so a tap on any other position only dismisses
        // it.
        dialog.dismiss();
        switch (position) {
            case 0:
                ShareUtils.copyMessage(activity, message);
                break;
            case 1:
                ShareUtils.shareMessage(activity, message);
                break;
        }
    }
}
