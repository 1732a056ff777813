/*
 * Maps a Drawable back to the URI that the image cache recorded for it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Looks a Drawable up among those the image cache made.
 */
class DrawableCacheObserver implements CacheObserver {
    final ImageCache imageCache;

    DrawableCacheObserver(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    @Override
    public URI getUri(Drawable drawable) {
        // Locks the cache object itself, so the read lines up with any code that changes
        // drawableUris under that same monitor.
        synchronized (imageCache) {
            return imageCache.drawableUris.get(drawable);
        }
    }
}
