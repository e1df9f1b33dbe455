/*
 * Contract for taking or choosing one picture, optionally cropping and compressing it, and
 * reporting to a ResultListener. The page must forward its lifecycle and result callbacks, because
 * an implementation keeps the state of a pick across them.
 */
package photo.picker.lib.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import photo.picker.lib.compress.CompressOptions;
import photo.picker.lib.model.CropOptions;
import photo.picker.lib.model.PickResult;
import photo.picker.lib.model.PickerOptions;

/**
 * 拍照或从相册选图，裁剪、压缩后交给 ResultListener。页面要把 onCreate、onSaveInstanceState 和
 * onActivityResult 转给它。
 */
public interface PhotoPicker {
    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @param outUri 裁剪结果写入的 file: 地址
     */
    void pickFromCaptureWithCrop(Uri outUri, CropOptions options);

    /**
     * @param limit 最多选几张，裁剪只用第一张
     */
    void pickFromGalleryWithCrop(int limit, CropOptions options);

    /**
     * @param showProgress 压缩在结果返回时当场完成，很快，不需要进度框，此处不用
     */
    void enableCompress(CompressOptions options, boolean showProgress);

    void setOptions(PickerOptions options);

    /**
     * In PhotoPickerImpl, onSuccess carries one image, and onFailure carries an empty PickResult
     * together with the message.
     */
    interface ResultListener {
        void onSuccess(PickResult result);

        void onFailure(PickResult result, String errorMessage);

        void onCancel();
    }
}
