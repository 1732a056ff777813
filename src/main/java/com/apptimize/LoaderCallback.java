package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands a loaded image to the image cache.
 */
class LoaderCallback {
    final ImageCache this$0;

    LoaderCallback(ImageCache imageCache, AccessMarker marker) {
        this.this$0 = imageCache;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        this$0.onBitmapLoaded(uri, bitmap, generation);
    }
}
