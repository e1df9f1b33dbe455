/*
 * Immutable record of one result image: a file-system path, plus whether it came from the camera
 * or the gallery.
 */
package photo.picker.lib.model;

import android.net.Uri;

/**
 * 选到的一张图片：文件路径和来源。
 */
public class PhotoSource {
    public enum SourceType { CAMERA, GALLERY }

    private final String path;
    private final SourceType type;

    private PhotoSource(String path, SourceType type) {
        this.path = path;
        this.type = type;
    }

    public static PhotoSource fromPath(String path, SourceType type) {
        return new PhotoSource(path, type);
    }

    /**
     * file: 地址的路径
     */
    public static PhotoSource fromUri(Uri uri, SourceType type) {
        // Keeps only the path part, so a content: address gives no usable file path.
        return new PhotoSource(uri.getPath(), type);
    }

    public String getPath() {
        return path;
    }

    public SourceType getType() {
        return type;
    }
}
