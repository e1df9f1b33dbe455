/*
 * Drawable that paints a bitmap clipped to a rounded rectangle covering its bounds, using an
 * anti-aliased paint whose shader is the bitmap. setBounds keeps the bounds as a RectF for draw,
 * so draw needs setBounds to have run first. Intrinsic size is the bitmap's size, and alpha and
 * color filter are applied to the paint.
 */
package ui.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    public float radiusX, radiusY;
    public RectF bounds;
    public Bitmap bitmap;
    public Paint paint;

    public RoundedBitmapDrawable(Bitmap bitmap){
        this(bitmap, -1, -1);
    }

    public RoundedBitmapDrawable(Bitmap bitmap, float radiusX, float radiusY){
        this.bitmap = bitmap;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        // Both radii at -1 means the default of half the bitmap's width and height; a 200x100
        // bitmap gives 100 and 50, an ellipse when the bounds match the bitmap.
        if(-1 == radiusX && -1 == radiusY){
            this.radiusX = this.bitmap.getWidth()/2.0F;
            this.radiusY = this.bitmap.getHeight()/2.0F;
        }
        // Constructs a shader with a bitmap as content
        BitmapShader shader = new BitmapShader (bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // create paint object and set shader as content
        paint = new Paint ();
        paint.setAntiAlias(true);
        paint.setShader (shader);
    }

    @Override
    public int getIntrinsicWidth(){
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight(){
        return bitmap.getHeight();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom){
        super.setBounds (left, top, right, bottom);
        // Kept as a RectF because drawRoundRect takes float bounds; the super call keeps getBounds
        // in step.
        bounds = new RectF(left, top, right, bottom);
    }

    @Override
    public void setAlpha(int alpha){
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // change to PixelFormat.OPAQUE if bitmap is opaque to improve efficiency
        return PixelFormat.TRANSLUCENT;
    }


    @Override
    public void draw(Canvas canvas) {
        // draw the bitmap inside a rounded rect covering the bounds.
        canvas.drawRoundRect (bounds, radiusX, radiusY, paint);
    }
}
