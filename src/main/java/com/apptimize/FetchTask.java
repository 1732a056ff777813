/*
 * Runnable that passes a request's batches to the image cache fetch, with a callback that wraps
 * this task.
 */
package com.apptimize;

class FetchTask implements Runnable {
    final UrlRequestTask request;

    FetchTask(UrlRequestTask request) {
        this.request = request;
    }

    @Override
    public void run() {
        this.request.delegate.manager.imageCache.fetch(this.request.batches, new FetchCallback(this));
    }
}
