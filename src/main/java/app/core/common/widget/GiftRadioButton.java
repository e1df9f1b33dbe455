/*
 * Radio button that serves as a Picasso target. The placeholder, the loaded bitmap and the error
 * image all go through showPicture, which puts the picture above the text at a fixed width. Each
 * callback replaces the previous top drawable.
 */
package app.core.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 礼物颜色选项：Picasso 载入的图片显示在文字上方。
 */
public class GiftRadioButton extends RadioButton implements Target {

    public GiftRadioButton(Context context) {
        super(context);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping with the view's resources makes the drawable use the screen density.
        showPicture(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        showPicture(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        showPicture(placeHolderDrawable);
    }

    public final void showPicture(Drawable picture) {
        if (picture != null && picture.getIntrinsicWidth() > 0) {
            // 图片宽 64dp，按原比例缩放
            int width = Math.round(64 * getResources().getDisplayMetrics().density);
            // The height keeps the aspect ratio: a 200x100 image at density 2 gets bounds of 128 x
            // 64 px.
            picture.setBounds(0, 0, width, width * picture.getIntrinsicHeight() / picture.getIntrinsicWidth());
        }
        // A null picture clears the top drawable; a drawable with no intrinsic width is set
        // without new bounds.
        setCompoundDrawables(null, picture, null, null);
    }
}
