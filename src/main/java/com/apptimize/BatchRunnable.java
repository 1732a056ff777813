/*
 * Runs the callbacks that an ImageCache has queued under one batch number, taking the list out of
 * the cache's callback map before running each entry in order.
 */
package com.apptimize;

import java.util.List;

class BatchRunnable implements Runnable {
    final int batchNumber;
    final ImageCache cache;

    BatchRunnable(ImageCache cache, int batchNumber) {
        this.cache = cache;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        boolean verbose = ImageCache.verbose;
        // Because the list is removed rather than only read, a second run for the same batch finds
        // null and does nothing.
        List<Runnable> runs = this.cache.callbacks.remove(Integer.valueOf(this.batchNumber));
        if (runs != null) {
            for (Runnable run : runs) {
                run.run();
                if (verbose) {
                    continue;
                }
            }
        }
    }
}
