/*
 * Keeps the delegate and the batches; run hands the task to a new FetchTask, which runs on the
 * calling thread.
 */
package com.apptimize;

import java.util.List;

/**
 * Fetches the images of dashboard changes on the UI thread.
 */
class UrlRequestTask implements Runnable {
    final ServerDelegate delegate;
    final List<Batch> batches;

    UrlRequestTask(ServerDelegate delegate, List<Batch> batches) {
        this.delegate = delegate;
        this.batches = batches;
    }

    @Override
    public void run() {
        new FetchTask(this).run();
    }
}
