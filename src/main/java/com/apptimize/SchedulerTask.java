package com.apptimize;

class SchedulerTask implements Runnable {

    final ActivityTracker2 activityTracker;
    final EventBuffer scheduler;

    SchedulerTask(ActivityTracker2 activityTracker, EventBuffer scheduler) {
        this.activityTracker = activityTracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.enqueue(new EventBufferTask(this));
    }
}
