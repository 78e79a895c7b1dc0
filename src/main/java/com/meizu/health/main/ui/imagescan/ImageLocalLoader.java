/*
 * Shared loader from getInstance. loadImage tags the view with the path and shows a cached bitmap
 * at once; otherwise it decodes on a two-thread pool, caches the result and sets it on the main
 * thread only if the view's tag still holds that path.
 */
package com.meizu.health.main.ui.imagescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from local files: decoded off the main thread at a reduced size, kept in a memory cache.
 * A view that was given another path meanwhile keeps the newer picture.
 */
public class ImageLocalLoader {
    private static final int MAX_SIDE = 480;
    private static ImageLocalLoader sInstance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLocalLoader() {
        // The cache budget is an eighth of the maximum heap in KB, so 256 MB gives 32768 KB;
        // sizeOf counts each bitmap in KB to match.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLocalLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLocalLoader();
        }
        return sInstance;
    }

    public void loadImage(final String filePath, final ImageView imageView) {
        // The tag marks this view's newest request; if a recycled row is asked for another path,
        // the late result for the old path is dropped.
        imageView.setTag(filePath);
        Bitmap cached = cache.get(filePath);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(filePath);
                // An undecodable file leaves the view unchanged and caches nothing.
                if (bitmap == null) {
                    return;
                }
                cache.put(filePath, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (filePath.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size, without decoding pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while half the sampled size is still at least MAX_SIDE on either
        // side: 4000x3000 goes 1, 2, 4, 8 and stops, decoding at 500x375.
        while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
