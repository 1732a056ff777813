/*
 * Once images are fetched, reaches the view-tracking manager through the task's request delegate
 * and asks it to schedule an update with false.
 */
package com.apptimize;

/**
 * The images of dashboard changes are ready: apply the config again.
 */
class FetchCallback implements Runnable {
    final FetchTask task;

    FetchCallback(FetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.request.delegate.manager.scheduleUpdate(false);
    }
}
