/*
 * Placed on the queue after the startup work; signalReady fires only when the queue gets this far.
 */
package com.apptimize;

/**
 * Queued behind the startup work: signals the logger ready once the queue reaches it.
 */
class ReadySignalTask implements Runnable {
    private final EventLogger logger;

    ReadySignalTask(EventLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.signalReady();
    }
}
