package com.apptimize;

/**
 * Runs after the first sync at start: the events kept from earlier sessions are due for upload.
 */
class InitialRefreshCallback implements Runnable {
    final ExperimentManager3 this$0;

    InitialRefreshCallback(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void run() {
        this.this$0.eventDispatcher.scheduleDispatch();
    }
}
