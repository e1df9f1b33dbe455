/*
 * Crop settings read by CropIntentFactory and the crop helpers. Builder's setOutputX and
 * setOutputY fill maxWidth and maxHeight, and build hands back its own instance rather than a
 * copy.
 */
package photo.picker.lib.model;

import java.io.Serializable;

/**
 * 裁剪选项：width × height 为固定比例，maxWidth × maxHeight 为输出的最大尺寸（outputX / outputY），
 * 都为 0 时裁成正方形；customCrop 为 true 时总用自带的裁剪，否则先找其他应用。
 */
public class CropOptions implements Serializable {
    /**
     * CropIntentFactory sends a ratio only when width times height is positive, so with either one
     * at 0 no ratio is requested.
     */
    private int width;
    private int height;
    private int maxWidth;
    private int maxHeight;
    private boolean customCrop;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public boolean isCustomCrop() {
        return customCrop;
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        /**
         * Stored as maxWidth, which CropIntentFactory sends as outputX when maxHeight is also set.
         */
        public Builder setOutputX(int outputX) {
            options.maxWidth = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            options.maxHeight = outputY;
            return this;
        }

        public Builder setCustomCrop(boolean customCrop) {
            options.customCrop = customCrop;
            return this;
        }

        public CropOptions build() {
            return options;
        }
    }
}
