/*
 * Hands a loaded bitmap, with its URI and generation number, to the image cache.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands a loaded image to the image cache.
 */
class LoaderCallback {
    final ImageCache imageCache;

    LoaderCallback(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        // The generation number is passed through unchanged for the cache to use.
        imageCache.onBitmapLoaded(uri, bitmap, generation);
    }
}
