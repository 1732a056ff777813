/*
 * Fetches image bytes from the cache first and decodes them into a Bitmap. load does this on the
 * executor and reports only successes to the callback, while loadNow does it on the calling
 * thread.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Loads an image from the disk cache, else downloads it and stores it there.
 */
class ImageLoader {
    private final LoaderCallback callback;
    private final Context context;
    private final ExecutorService service;
    private final ApptimizeStore store;
    private final DiskImageCache diskCache;

    ImageLoader(LoaderCallback callback, Context context, ExecutorService service, ApptimizeStore store, DiskImageCache diskCache) {
        this.callback = callback;
        this.context = context;
        this.service = service;
        this.store = store;
        this.diskCache = diskCache;
    }

    void load(final URI uri, final int generation) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                // The generation is handed back unchanged with the result; a failed load calls
                // nothing.
                Bitmap bitmap = loadNow(uri);
                if (bitmap != null) {
                    callback.onLoaded(uri, bitmap, generation);
                }
            }
        });
    }

    Bitmap loadNow(URI uri) {
        byte[] data = diskCache.load(uri);
        if (data == null) {
            try {
                // On a cache miss the whole response is read into memory and stored, so the next
                // load of this URI skips the network.
                URLConnection connection = uri.toURL().openConnection();
                data = DiskImageCache.readAll(connection.getInputStream());
                diskCache.store(uri, data);
            } catch (IOException | IllegalArgumentException e) {
                Log2.warn(ImageCache.logTag, "cannot download image " + uri, e);
                return null;
            }
        }
        // decodeByteArray returns null for bytes it cannot decode, so callers get null in that
        // case too.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
