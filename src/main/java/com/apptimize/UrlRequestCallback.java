package com.apptimize;

/**
 * Runs when the images another process asked for are downloaded; nothing waits for them here.
 */
class UrlRequestCallback implements Runnable {
    final ImageCache this$0;

    UrlRequestCallback(ImageCache imageCache) {
        this.this$0 = imageCache;
    }

    @Override
    public void run() {
    }
}
