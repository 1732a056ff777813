package com.apptimize;

/**
 * The images of dashboard changes are ready: apply the config again.
 */
class FetchCallback implements Runnable {
    final FetchTask this$0;

    FetchCallback(FetchTask task) {
        this.this$0 = task;
    }

    @Override
    public void run() {
        ViewTrackingManager.access$3900(this$0.this$2.this$1.this$0, false);
    }
}
