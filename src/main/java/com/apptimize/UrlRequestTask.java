package com.apptimize;

import java.util.List;

/**
 * Fetches the images of dashboard changes on the UI thread.
 */
class UrlRequestTask implements Runnable {
    final ServerDelegate this$1;
    final List<Batch> val$url;

    UrlRequestTask(ServerDelegate delegate, List<Batch> batches) {
        this.this$1 = delegate;
        this.val$url = batches;
    }

    @Override
    public void run() {
        new FetchTask(this).run();
    }
}
