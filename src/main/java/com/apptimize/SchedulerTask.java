/*
 * Runnable that, when run, only enqueues a new EventBufferTask wrapping itself, and so its sender,
 * onto the EventBuffer.
 */
package com.apptimize;

class SchedulerTask implements Runnable {

    final ScreenshotSender sender;
    final EventBuffer scheduler;

    SchedulerTask(ScreenshotSender sender, EventBuffer scheduler) {
        this.sender = sender;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.enqueue(new EventBufferTask(this));
    }
}
