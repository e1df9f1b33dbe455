/*
 * Asks a server for the newest version and compares it with this app's version code. A newer
 * version opens a dialog with its name and notes and a button that opens the download url. An
 * equal or older version, a parse failure or a network error shows a toast only on a manual check;
 * automatic checks stay silent. A forced update, set by the caller or by the server, hides cancel
 * and makes the dialog uncancellable.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ui.dialog.BaseDialogView;
import ui.dialog.CustomDialog;
import app.api.ResultParser;
import app.network.BaseStringRequest;
import app.util.Prefs;
import app.util.StringUtils;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;

import java.util.HashMap;

/**
 * 检查更新。服务器返回 data {version: 版本号, name: 版本名, desc: 更新说明, url: 下载地址, force: "1" 为强制}，
 * 版本号比本应用新时弹框提供下载；手动检查时，没有新版本或检查失败也提示。
 */
public class UpdateChecker {

    /**
     * @param force  强制更新：对话框不能取消（服务器也可要求）
     * @param manual 用户手动检查
     */
    public static void checkUpdate(final Activity activity, String url, final boolean force, final boolean manual) {
        BaseStringRequest request = new BaseStringRequest(url, response -> {
            ErrorCode<HashMap<String, String>> result = ResultParser.parseSettingsMap(response);
            if (result.getCode() == 0 && result.getData() != null
                    && StringUtils.toInt(result.getData().get("version"), 0) > Prefs.getVersionCode(activity)) {
                // Either side can force the update: the caller's flag, or a "force" value of "1"
                // in the data.
                showUpdateDialog(activity, result.getData(), force || "1".equals(result.getData().get("force")));
            } else if (manual) {
                // Code 0 means the server answered but had nothing newer; any other code,
                // including -1 for an unparsed reply, is shown as a failed check.
                Toast.makeText(activity, result.getCode() == 0 ? R.string.update_latest : R.string.update_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (manual) {
                // Network errors show nothing on automatic checks.
                Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    public static void showUpdateDialog(final Activity activity, final HashMap<String, String> version, boolean force) {
        CustomDialog.CustomDialogBuilder builder = CustomDialog.newBuilder(activity);
        builder.setContentView(new BaseDialogView(R.layout.dialog_update) {
            @Override
            public void onBind(CustomDialog dialog, View view) {
                ((TextView) view.findViewById(R.id.title)).setText(activity.getString(R.string.update_title, version.get("name")));
                ((TextView) view.findViewById(R.id.message)).setText(version.get("desc"));
                // A forced update leaves only the download button.
                view.findViewById(R.id.cancel).setVisibility(force ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
                view.findViewById(R.id.ok).setOnClickListener(v -> {
                    // Closes the dialog, then hands the url to any app that can view it.
                    dialog.dismiss();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.get("url"))));
                });
            }
        });
        // Together with the hidden cancel button, this stops back or an outside touch from closing
        // a forced dialog.
        builder.setCancelable(!force);
        builder.setBackgroundRes(R.color.white);
        builder.setWidthPercent(0.8f);
        builder.create().show();
    }
}
