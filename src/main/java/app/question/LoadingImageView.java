/*
 * Image view that fetches a question picture with Volley and fits it into its own measured size.
 * It hands the letterboxed bitmap, with the scale and offsets used, to its callback. The first
 * request asks for the half-scale URL, and each failure retries the base URL, up to three times.
 * Touches go straight to the same callback.
 */
package app.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import android.support.v7.widget.AppCompatImageView;

import com.android.volley.toolbox.ImageRequest;

import app.api.ApiUrls;

import io.zenrozo.base.util.VolleySingleton;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.LRData;

public class LoadingImageView extends AppCompatImageView {

    public LRData data;

    public ImageLoadCallback callback;

    public int retryCount = 0;

    public ImageRequest request;

    public Context hostContext;

    public LoadingImageView(Context context) {
        super(context);
        this.hostContext = context;
    }

    public LoadingImageView(Context context, LRData data, ImageLoadCallback callback) {
        this(context);
        this.data = data;
        this.callback = callback;
        // Deferred with post so loading starts after the current message, when the view is more
        // likely to be measured.
        post(() -> loadImage(ApiUrls.buildHalfScaleUrl(this.data.getPhoto()), true));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Needs the three-argument constructor, because the one-argument form leaves callback
        // null.
        return callback.onImageTouch(event);
    }

    public final void loadImage(String url, boolean scaled) {
        setImageResource(R.drawable.image_loading_24dp);
        request = new ImageRequest(url, response -> {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // An unmeasured view falls back to a 120 by 120 target.
            if (width <= 0) width = 120;
            if (height <= 0) height = 120;
            float scale;
            Bitmap scaledBitmap;
            final double ratio = response.getWidth() * 1.0 / response.getHeight();
            // Pictures narrower than 0.6 of their height fit to height, others fit to width. In a
            // 600x800 view, a 300x1000 image (ratio 0.3) gets scale 0.8, becomes 240x800 and is
            // centred with offsetX 180. A 1000x500 image gets scale 0.6, becomes 600x300 and gets
            // offsetY 250.
            if (ratio < 0.6) {
                scale = (float) height / response.getHeight();
                scaledBitmap = Bitmap.createScaledBitmap(response, (int) (response.getWidth() * scale),
                        height, true);
            } else {
                scale = (float) width / response.getWidth();
                scaledBitmap = Bitmap.createScaledBitmap(response, width,
                        (int) (response.getHeight() * scale), true);
            }
            int resultWidth = scaledBitmap.getWidth();
            int resultHeight = scaledBitmap.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            int offsetX = (width - resultWidth) / 2;
            int offsetY = (height - resultHeight) / 2;
            // After a half-scale load the reported scale is halved, so answer coordinates are
            // mapped as if the picture were twice the loaded size.
            float finalScale = scale * (scaled ? 0.5f : 1);
            canvas.drawBitmap(scaledBitmap, null, new RectF(offsetX, offsetY,
                    offsetX + resultWidth, offsetY + resultHeight), null);
            // The intermediate has already been drawn into output, which is the only bitmap passed
            // on.
            scaledBitmap.recycle();
            callback.onImageReady(finalScale, offsetX, offsetY, output);
        }, 0, 0, getScaleType(),
                Bitmap.Config.ARGB_8888, error -> {
            setImageResource(R.drawable.image_error_24dp);
            // retryCount is read before the increment, so retries start after 0, 2000 and 4000 ms,
            // all on the base URL without halving. The count lives on the view and is never reset.
            if (retryCount < 3) {
                postDelayed(() -> loadImage(ApiUrls.withBaseUrl(data.getPhoto()), false),
                        retryCount * 2000);
                retryCount++;
            } else {
                // After three failed retries, only a short toast is shown and the error icon
                // stays.
                Toast.makeText(hostContext, "请检查你的网络，重试多次依然无法加载到图片！", Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(getContext()).getRequestQueue().add(request);
    }

    /**
     * Cancels only the latest request, since each loadImage call replaces request.
     */
    public void cancelRequest() {
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    /**
     * onImageReady gets the output bitmap with the scale and offsets that map image coordinates
     * onto it. onImageTouch's return value becomes onTouchEvent's return value.
     */
    public interface ImageLoadCallback {
        void onImageReady(float scale, int offsetX, int offsetY, Bitmap result);

        boolean onImageTouch(MotionEvent e);
    }
}
