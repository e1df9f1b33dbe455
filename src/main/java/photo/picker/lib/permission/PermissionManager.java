/*
 * Handles permissions in two halves. checkPermission derives the needed permissions from the
 * method name, asks for the missing ones and returns WAIT. When the activity's permission callback
 * arrives, getPermissionResult maps it to GRANTED or DENIED, and handlePermissionsResult runs or
 * rejects the InvokeRequest that the caller held in between.
 */
package photo.picker.lib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.devio.takephoto.R;

import photo.picker.lib.core.PhotoPicker;
import photo.picker.lib.model.InvokeRequest;
import photo.picker.lib.model.PickResult;
import photo.picker.lib.model.PickerHost;

/**
 * 选图所需的权限：拍照要相机，Android 10 以下还要读写存储。
 */
public class PermissionManager {
    public enum PermissionResult { NOT_NEED, GRANTED, DENIED, WAIT }

    /**
     * getPermissionResult claims every callback with this code, so the page must not use 2000 for
     * its own requests.
     */
    private static final int REQUEST_CODE = 2000;

    /**
     * 选图的调用（pickFrom...）缺权限时申请并返回 WAIT；其他调用不需要权限。
     */
    public static PermissionResult checkPermission(PickerHost host, Method method) {
        // Only the name is checked: enableCompress or onActivityResult pass straight through, and
        // a pick method not named pickFrom... would skip the check.
        if (!method.getName().startsWith("pickFrom")) {
            return PermissionResult.NOT_NEED;
        }
        List<String> needed = new ArrayList<>();
        if (method.getName().contains("Capture")) {
            needed.add(Manifest.permission.CAMERA);
        }
        // pickFromCaptureWithCrop on Android 9 needs camera and storage. pickFromGalleryWithCrop
        // on Android 10 or later needs nothing, so GRANTED comes back without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(host.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return PermissionResult.GRANTED;
        }
        ActivityCompat.requestPermissions(host.getActivity(), missing.toArray(new String[0]), REQUEST_CODE);
        return PermissionResult.WAIT;
    }

    public static PermissionResult getPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return PermissionResult.NOT_NEED;
        }
        // An empty array, as when the request is interrupted, counts as denied; otherwise a single
        // refusal denies all.
        if (grantResults.length == 0) {
            return PermissionResult.DENIED;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return PermissionResult.DENIED;
            }
        }
        return PermissionResult.GRANTED;
    }

    /**
     * 授权后再做等待中的调用；拒绝时提示并告诉 listener。
     */
    public static void handlePermissionsResult(Activity activity, PermissionResult result, InvokeRequest request,
                                               PhotoPicker.ResultListener listener) {
        if (request == null) {
            return;
        }
        // Only GRANTED and DENIED act; NOT_NEED and WAIT do nothing.
        if (PermissionResult.GRANTED.equals(result)) {
            try {
                // The request calls the delegate directly, not the proxy, so the call is not
                // checked again. Any exception becomes a failure.
                request.invoke();
            } catch (Throwable e) {
                listener.onFailure(PickResult.of(), e.getMessage());
            }
        } else if (PermissionResult.DENIED.equals(result)) {
            String message = activity.getString(R.string.tip_permission_denied);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            listener.onFailure(PickResult.of(), message);
        }
    }
}
