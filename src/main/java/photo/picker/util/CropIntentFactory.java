/*
 * Builds the intent for another app's cropper. The source is the data; the JPEG result is asked to
 * be written to destination rather than returned in the intent; both addresses get read and write
 * grants.
 */
package photo.picker.util;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import photo.picker.lib.model.CropOptions;

/**
 * 交给其他应用裁剪的意图：source 裁剪后写入 destination。
 */
public class CropIntentFactory {
    public static Intent createIntent(Uri source, Uri destination, CropOptions options) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // The product check needs both values non-zero with the same sign. For example, 1×1 sends
        // a square ratio while 0×300 sends none; the output size below follows the same rule.
        if (options.getWidth() * options.getHeight() > 0) {
            intent.putExtra("aspectX", options.getWidth());
            intent.putExtra("aspectY", options.getHeight());
        }
        if (options.getMaxWidth() * options.getMaxHeight() > 0) {
            intent.putExtra("outputX", options.getMaxWidth());
            intent.putExtra("outputY", options.getMaxHeight());
        }
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 输出地址也放进 ClipData，授权才覆盖到它
        intent.setClipData(ClipData.newRawUri(null, destination));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
