/*
 * Holds one shared Volley request queue and an ImageLoader whose bitmaps live in an in-memory LRU
 * cache sized from the app's heap limit. getInstance builds the single instance from the first
 * context it receives; later calls return it and ignore their argument. The constructor must set
 * mCtx before calling getRequestQueue, which creates the queue from that context. The image loader
 * is then built on that same queue.
 */
package io.zenrozo.base.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;

import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    public static volatile VolleySingleton mInstance = null;
    public RequestQueue mRequestQueue;
    public ImageLoader mImageLoader;
    public Context mCtx;

    public VolleySingleton(Context context) {
        mCtx = context;
        // mCtx is already set, which getRequestQueue needs. The call also stores the new queue in
        // mRequestQueue.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // One seventh of the heap limit in bytes. A memory class of 192 gives 201326592 / 7 =
            // 28760941 bytes.
            public int cacheSize = calculateMaxMemorySize(mCtx) / 7;

            public final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize){
                @SuppressLint("ObsoleteSdkInt")
                @Override
                public int sizeOf(String key, Bitmap bitmap) {
                    // Entries are weighed in bytes, the same unit as cacheSize. The least recently
                    // used bitmaps are evicted once the total exceeds it.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap
                            .getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                // Keys are the strings ImageLoader passes in. A miss returns null, and ImageLoader
                // then fetches the image through the queue.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * 根据当前SDK版本选择合适的方式获得当前分配给APP的最大运行内存，以字节为单位
     */
    @SuppressLint("ObsoleteSdkInt")
    public static int calculateMaxMemorySize(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 确定是否应该允许应用程序通过android:largeHeap属性请求更多的内存。
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        // getMemoryClass is the per-app heap limit in megabytes. Apps that declare largeHeap use
        // getLargeMemoryClass instead, and the result is converted to bytes.
        int memoryClass = activityManager.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = activityManager.getLargeMemoryClass();
        }
        return memoryClass * 1024 * 1024;
    }

    public static VolleySingleton getInstance(Context context) {
        synchronized (VolleySingleton.class) {
            if (mInstance == null){
                synchronized (VolleySingleton.class) {
                    // Activity and Service contexts are replaced by the application context, so
                    // the long-lived instance holds no single screen or service. Other contexts
                    // are stored as given.
                    if (context instanceof Activity || context instanceof Service){
                        mInstance = new VolleySingleton(context.getApplicationContext());
                    } else {
                        mInstance = new VolleySingleton(context);
                    }
                }
            }
            return mInstance;
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Created only on first use. Later calls and addToRequestQueue reuse the same queue.
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader(){
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
