/*
 * Serves every image request from one shared instance. DisplayImage shows a cached bitmap at once,
 * or else the placeholder, and hands the load to a three-thread pool. Each view remembers the key
 * it last asked for, so a late result for a reused view is dropped.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows covers and icons given by URL: placeholder at once, then the image from memory, from
 * AppParameters.COVERS_FILES_PATH (file named after the URL's last segment) or from the network.
 * The timestamp (seconds, Long.MIN_VALUE for none) makes a cached file older than it stale.
 */
public class LazyImageLoader {

    private static LazyImageLoader sharedInstance;

    private final LruCache<String, Bitmap> memoryCache;
    /**
     * Weak keys let views that are no longer used be collected; the wrapper guards access from the
     * pool threads and the main thread.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static synchronized LazyImageLoader getLazyImageLoaderSharedInstance(Context context) {
        if (sharedInstance == null)
            sharedInstance = new LazyImageLoader();
        return sharedInstance;
    }

    private LazyImageLoader() {
        // The budget is one eighth of the heap limit, in KB: a 256 MB limit gives 32768 KB.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // In KB, the same unit as the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void DisplayImage(final String url, final long timestamp, final ImageView imageView, int placeholderResId) {
        // With the timestamp in the key, a newer timestamp misses a bitmap cached for an older
        // one: "cover.jpg|100" and "cover.jpg|200" are separate entries.
        final String key = url + "|" + timestamp;
        // Recorded before any loading, so that only the latest request for this view may set its
        // image.
        imageViews.put(imageView, key);
        Bitmap bitmap = url != null ? memoryCache.get(key) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderResId);
        if (url == null)
            return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loadedBitmap = loadBitmap(url, timestamp);
                // On failure the placeholder stays and nothing is cached.
                if (loadedBitmap == null)
                    return;
                memoryCache.put(key, loadedBitmap);
                // Views may only be changed on the main thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the view may have been reused for another image meanwhile
                        if (key.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(loadedBitmap);
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url, long timestamp) {
        String fileName = Uri.parse(url).getLastPathSegment();
        File file = new File(AppParameters.COVERS_FILES_PATH, fileName != null ? fileName : Utils.md5(url));
        // The timestamp is in seconds and lastModified in milliseconds: with timestamp 100, a file
        // modified before 100000 ms is fetched again.
        if (!file.exists() || (timestamp != Long.MIN_VALUE && file.lastModified() < timestamp * 1000)) {
            try {
                download(url, file);
                // Using the later of now and the timestamp keeps the file from looking stale on
                // the next call.
                file.setLastModified(Math.max(System.currentTimeMillis(), timestamp * 1000));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the download failed, an older copy is still decoded when one exists.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 writes no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            file.getParentFile().mkdirs();
            try {
                FileProxy.copyStream(connection.getInputStream(), new FileOutputStream(file));
            } catch (IOException e) {
                // Deleting a partial file keeps it from passing as a cached copy later.
                file.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }
}
