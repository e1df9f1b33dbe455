/*
 * Compression settings built through Builder and read by PhotoPickerImpl.compress. They are
 * Serializable so the picker can keep them in its saved instance state.
 */
package photo.picker.lib.compress;

import java.io.Serializable;

/**
 * 压缩选项：maxSize 为文件的最大字节数，maxPixel 为长边的最大像素，keepRaw 为 true 时保留原图另存压缩图。
 */
public class CompressOptions implements Serializable {
    /**
     * Left unset it is 0, which compress can never reach, so quality falls to its lowest step.
     */
    private int maxSize;
    /**
     * compress treats 0 or less as no limit on the long side.
     */
    private int maxPixel;
    private boolean keepRaw;

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public boolean isKeepRaw() {
        return keepRaw;
    }

    public static class Builder {
        private final CompressOptions options = new CompressOptions();

        public Builder setMaxSize(int maxSize) {
            options.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            options.maxPixel = maxPixel;
            return this;
        }

        public Builder setKeepRaw(boolean keepRaw) {
            options.keepRaw = keepRaw;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setter calls made after build still
         * change it.
         */
        public CompressOptions build() {
            return options;
        }
    }
}
