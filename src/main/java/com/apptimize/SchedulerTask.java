package com.apptimize;

class SchedulerTask implements Runnable {

    final ScreenshotSender activityTracker;
    final EventBuffer scheduler;

    SchedulerTask(ScreenshotSender activityTracker, EventBuffer scheduler) {
        this.activityTracker = activityTracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.enqueue(new EventBufferTask(this));
    }
}
