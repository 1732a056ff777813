package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Looks a Drawable up among those the image cache made.
 */
class DrawableCacheObserver implements CacheObserver {
    final ImageCache this$0;

    DrawableCacheObserver(ImageCache imageCache, AccessMarker marker) {
        this.this$0 = imageCache;
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (this$0) {
            return this$0.drawableUris.get(drawable);
        }
    }
}
