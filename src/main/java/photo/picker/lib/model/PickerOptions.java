/*
 * Serializable switch for cropping. A new instance has cropping off, while PhotoPickerImpl starts
 * from one built with it on; build returns the builder's own instance.
 */
package photo.picker.lib.model;

import java.io.Serializable;

/**
 * 选图选项：cropEnabled 为 false 时不裁剪，直接交出选到的图片。
 */
public class PickerOptions implements Serializable {
    private boolean cropEnabled;

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public static class Builder {
        private final PickerOptions options = new PickerOptions();

        public Builder setCropEnabled(boolean cropEnabled) {
            options.cropEnabled = cropEnabled;
            return this;
        }

        public PickerOptions build() {
            return options;
        }
    }
}
