/*
 * Runs one pick as a chain of activity results. A pickFrom call stores the crop options, the
 * source type and the target files in fields, then starts the camera or gallery. onActivityResult
 * matches the request code, sends the picked image to crop, and sends a finished crop to deliver,
 * which may compress the file before handing its path to the listener. Because the chain passes
 * through other apps, the fields are saved and restored with the instance state.
 */
package photo.picker.lib.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import photo.picker.core.model.IntentRequest;
import photo.picker.core.model.TakeException;
import photo.picker.lib.compress.CompressOptions;
import photo.picker.lib.model.CropOptions;
import photo.picker.lib.model.PhotoSource;
import photo.picker.lib.model.PickResult;
import photo.picker.lib.model.PickerHost;
import photo.picker.lib.model.PickerOptions;
import photo.picker.util.PhotoPickerHelper;
import photo.picker.util.ProviderAuthority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照（先写入缓存目录）或从相册选图，裁剪到输出文件（其他应用裁剪或自带的 android-crop），
 * 再按压缩选项压缩，把文件路径交给 ResultListener。
 */
public class PhotoPickerImpl implements PhotoPicker {
    /** 其他应用裁剪的请求码，见 PhotoPickerHelper.startCropByAppOrBuiltIn */
    public static final int REQUEST_CROP_BY_APP = 1001;
    /**
     * onActivityResult ignores every other code, so the page's own codes must differ from these,
     * from REQUEST_CROP_BY_APP and from Crop.REQUEST_CROP.
     */
    public static final int REQUEST_CAPTURE = 1002;
    public static final int REQUEST_GALLERY = 1003;

    private final PickerHost host;
    private final ResultListener listener;
    /**
     * Cropping stays on unless setOptions, or a restore in onCreate, replaces this whole object.
     */
    private PickerOptions options = new PickerOptions.Builder().setCropEnabled(true).build();
    private CompressOptions compressOptions;
    private CropOptions cropOptions;
    private PhotoSource.SourceType sourceType;
    private File captureFile;
    /**
     * The file deliver reads, whether it was cropped or copied. compress may overwrite it.
     */
    private File outFile;

    public PhotoPickerImpl(Activity activity, ResultListener listener) {
        // The host never has a fragment here, so results come back to the activity.
        this.host = PickerHost.of(activity);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null on a first start. The keys must match onSaveInstanceState, or a pick interrupted by
        // the process being killed cannot resume.
        if (savedInstanceState != null) {
            options = (PickerOptions) savedInstanceState.getSerializable("picker_options");
            compressOptions = (CompressOptions) savedInstanceState.getSerializable("picker_compress");
            cropOptions = (CropOptions) savedInstanceState.getSerializable("picker_crop");
            sourceType = (PhotoSource.SourceType) savedInstanceState.getSerializable("picker_source");
            captureFile = (File) savedInstanceState.getSerializable("picker_capture");
            outFile = (File) savedInstanceState.getSerializable("picker_out");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("picker_options", options);
        outState.putSerializable("picker_compress", compressOptions);
        outState.putSerializable("picker_crop", cropOptions);
        outState.putSerializable("picker_source", sourceType);
        outState.putSerializable("picker_capture", captureFile);
        outState.putSerializable("picker_out", outFile);
    }

    @Override
    public void pickFromCaptureWithCrop(Uri outUri, CropOptions options) {
        cropOptions = options;
        sourceType = PhotoSource.SourceType.CAMERA;
        // Only the path of outUri is kept. The cropper later gets a FileProvider address for the
        // same file.
        outFile = new File(outUri.getPath());
        // A new time-stamped name for each capture keeps an earlier capture from being read back.
        captureFile = new File(host.getActivity().getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes through a FileProvider content: address, and the flag grants it write
        // access.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(captureFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            PhotoPickerHelper.startCameraIntent(host, new IntentRequest(intent, REQUEST_CAPTURE));
        } catch (TakeException e) {
            // A TakeException, such as no camera being available, becomes a failure with an empty
            // result instead of being thrown.
            listener.onFailure(PickResult.of(), e.getMessage());
        }
    }

    @Override
    public void pickFromGalleryWithCrop(int limit, CropOptions options) {
        cropOptions = options;
        sourceType = PhotoSource.SourceType.GALLERY;
        // A gallery pick has no target given by the caller, so the output goes to a new cache
        // file.
        outFile = new File(host.getActivity().getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Multiple selection is requested only when limit is above 1; only one image is used
        // afterwards.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        PhotoPickerHelper.startIntentRequest(host, new IntentRequest(intent, REQUEST_GALLERY));
    }

    @Override
    public void enableCompress(CompressOptions options, boolean showProgress) {
        // showProgress is not used. Passing null turns compression off again, since deliver checks
        // for null.
        compressOptions = options;
    }

    @Override
    public void setOptions(PickerOptions options) {
        this.options = options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the capture back through the same content: address the camera wrote to.
                crop(contentUri(captureFile));
            } else {
                // Every non-OK result, including backing out of the camera, counts as a cancel.
                listener.onCancel();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            // An OK result with no data is treated as a cancel, not a failure.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 多选时裁剪第一张
                crop(data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri());
            } else {
                listener.onCancel();
            }
        } else if (requestCode == REQUEST_CROP_BY_APP || requestCode == Crop.REQUEST_CROP) {
            // Both cropping paths end here. On OK, outFile is delivered; Crop.RESULT_ERROR takes
            // its message from the error carried in data.
            if (resultCode == Activity.RESULT_OK) {
                deliver();
            } else if (resultCode == Crop.RESULT_ERROR) {
                listener.onFailure(PickResult.of(), Crop.getError(data).getMessage());
            } else {
                listener.onCancel();
            }
        }
    }

    private void crop(Uri source) {
        // With cropping off, the picked image is copied into outFile in 8 KB chunks, so deliver
        // always reads one local file.
        if (!options.isCropEnabled()) {
            try (InputStream in = host.getActivity().getContentResolver().openInputStream(source);
                 OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                listener.onFailure(PickResult.of(), e.getMessage());
                // Returning here stops deliver from reporting success after a failed copy.
                return;
            }
            deliver();
        } else if (cropOptions.isCustomCrop()) {
            // Either helper gets outFile as a content: address and answers through one of the crop
            // request codes handled in onActivityResult.
            PhotoPickerHelper.startCrop(host, source, contentUri(outFile), cropOptions);
        } else {
            PhotoPickerHelper.startCropByAppOrBuiltIn(host, source, contentUri(outFile), cropOptions);
        }
    }

    private void deliver() {
        try {
            // Without compress options the file is handed over unchanged. With keepRaw, compress
            // returns a different file.
            File file = compressOptions == null ? outFile : compress(outFile);
            listener.onSuccess(PickResult.of(PhotoSource.fromPath(file.getPath(), sourceType)));
        } catch (IOException e) {
            // Compression errors, including a file that cannot be decoded, become a failure with
            // an empty result.
            listener.onFailure(PickResult.of(), e.getMessage());
        }
    }

    /**
     * 缩到长边不超过 maxPixel，再降低 JPEG 质量直到不超过 maxSize；keepRaw 时另存，否则覆盖原图。
     */
    private File compress(File file) throws IOException {
        // A maxPixel of 0 or less means no size limit.
        int maxPixel = compressOptions.getMaxPixel() > 0 ? compressOptions.getMaxPixel() : Integer.MAX_VALUE;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // The first decode only fills in outWidth and outHeight and allocates no pixels.
        decode.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), decode);
        int longest = Math.max(decode.outWidth, decode.outHeight);
        decode.inJustDecodeBounds = false;
        decode.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves at least maxPixel. For a
        // 4000 px long side and maxPixel 1000 it stops at 4, because 4000/8 = 500 < 1000, so about
        // 1000 px are decoded.
        while (longest / (decode.inSampleSize * 2) >= maxPixel) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
        if (bitmap == null) {
            throw new IOException("not a picture: " + file);
        }
        // Exact scaling after sampling. A 3000×2250 image with maxPixel 1000 is sampled by 2 to
        // 1500×1125, then scaled by 0.667 to 1000×750. With no limit the scale is above 1 and
        // nothing is resized.
        float scale = (float) maxPixel / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 100;
        // Quality goes 100, 90, and so on down to 10. When maxSize cannot be met, the quality-10
        // JPEG is kept even if it is larger.
        do {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        } while (bytes.size() > compressOptions.getMaxSize() && quality > 0);
        // With keepRaw the result is written beside the original as compress_<name>; otherwise it
        // replaces the original. The bytes are JPEG whatever the extension.
        File out = compressOptions.isKeepRaw() ? new File(file.getParent(), "compress_" + file.getName()) : file;
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bytes.writeTo(stream);
        }
        return out;
    }

    private Uri contentUri(File file) {
        // getUriForFile throws IllegalArgumentException for files outside the paths the provider
        // shares, so the cache files and outFile must lie under such a path.
        return FileProvider.getUriForFile(host.getActivity(), ProviderAuthority.getAuthority(host.getActivity()), file);
    }
}
