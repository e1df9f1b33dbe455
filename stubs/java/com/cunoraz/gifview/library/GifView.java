package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Stand-in for GifView (com.cunoraz.gifview.library): shows a GIF resource, playing it where the
 * platform decodes animated images (API 28 on), else as a still picture.
 */
public class GifView extends ImageView {
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(int resId) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
                setImageDrawable(drawable);
                return;
            } catch (IOException e) {
                // not decoded here: shown as a still picture below
            }
        }
        // Below API 28, or when decoding fails, the GIF shows as a still picture, whereas the
        // library animates it on every version.
        setImageResource(resId);
    }
}
