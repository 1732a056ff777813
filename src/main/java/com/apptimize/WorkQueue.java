/*
 * post passes each task straight to the executor's execute, with no queueing or wrapping of its
 * own.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Hands tasks to one executor in the order they are posted.
 */
final class WorkQueue {
    private final Executor executor;

    WorkQueue(Executor executor) {
        this.executor = executor;
    }

    void post(Runnable task) {
        this.executor.execute(task);
    }
}
