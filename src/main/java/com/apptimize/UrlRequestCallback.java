/*
 * A Runnable that holds the ImageCache it was created with; run returns at once without touching
 * the cache.
 */
package com.apptimize;

/**
 * Runs when the images another process asked for are downloaded; nothing waits for them here.
 */
class UrlRequestCallback implements Runnable {
    final ImageCache imageCache;

    UrlRequestCallback(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
    }
}
