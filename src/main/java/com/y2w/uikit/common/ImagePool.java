/*
 * Loads pictures into views: load shows the default, returns a cached bitmap at once, or fetches
 * on a three-thread pool, decodes with power-of-two downsampling, caches by URL and posts the
 * result to the main thread. A view tag holds the last URL asked for each view, and a finished
 * load is shown only if it still matches.
 */
package com.y2w.uikit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.y2w.uikit.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews: an http(s) URL (with the user's token as access_token) or a
 * file:// path. The default resource shows until the picture arrives; anything else (an id, an
 * extension, "") leaves the default. Pictures are kept in memory by URL, and a view shows only
 * the last picture asked for it.
 */
public class ImagePool {
    /** Longest side a picture is decoded to. */
    private static final int MAX_SIDE = 2048;
    /**
     * Created on first use; the Context passed to getInstance is not kept.
     */
    private static ImagePool instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> cache;

    private ImagePool() {
        // The cache budget is one eighth of the maximum heap, counted in KB to match sizeOf, e.g.
        // 32768 KB for a 256 MB heap.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImagePool getInstance(Context context) {
        if (instance == null) {
            instance = new ImagePool();
        }
        return instance;
    }

    public void load(final String url, final String token, final ImageView imageView, int defaultRes) {
        // Set first, so an older load that finishes later sees a different tag and is not shown.
        imageView.setTag(R.id.image_pool_url, url);
        // 0 leaves whatever the view already shows.
        if (defaultRes != 0) {
            imageView.setImageResource(defaultRes);
        }
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, token);
                // A failed load is not cached, so the next request for the URL tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where the tag is written.
                        if (url.equals(imageView.getTag(R.id.image_pool_url))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, String token) {
        try {
            byte[] data;
            if (url.startsWith("file://")) {
                // The rest of the URL after the scheme is used as a file path.
                data = read(new FileInputStream(new File(url.substring("file://".length()))));
            } else {
                String address = url;
                if (token != null && !token.isEmpty() && !url.contains("access_token=")) {
                    address += (url.contains("?") ? "&" : "?") + "access_token=" + token;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    data = read(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // The factor doubles until the long side fits, e.g. 5000 px: 5000/2 = 2500 is still
            // too big, 5000/4 = 1250 fits, so 4.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end, then closes it in every case.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
