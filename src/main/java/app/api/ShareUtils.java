/*
 * Hands out a text message in one of two ways: it copies the text to the clipboard and confirms
 * with a toast, or it opens the system chooser with a plain-text send intent.
 */
package app.api;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import io.zenrozo.lr.R;

public class ShareUtils {
    /**
     * 复制到剪贴板
     */
    public static void copyMessage(Context context, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null label means the clip carries only the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, message));
        Toast.makeText(context, R.string.share_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * 交给系统分享
     */
    public static void shareMessage(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick the target app on every share.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
