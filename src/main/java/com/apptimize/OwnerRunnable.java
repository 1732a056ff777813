/*
 * Wraps a BackgroundTask so that running it calls process on that task.
 */
package com.apptimize;

class OwnerRunnable implements Runnable {
    final BackgroundTask owner;

    OwnerRunnable(BackgroundTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.process();
    }
}
