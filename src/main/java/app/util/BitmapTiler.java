/*
 * Fills a new ARGB bitmap of the given size with repeated copies of a tile by painting a single
 * rectangle with a repeating bitmap shader.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapTiler {

    /**
     * 用 tile 平铺出 width x height 的图
     */
    public static Bitmap tileBitmap(int width, int height, Bitmap tile) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // REPEAT on both axes starts at the top-left corner, so a 300x100 target with a 64x64 tile
        // shows cut-off tiles at the right and bottom edges.
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }
}
