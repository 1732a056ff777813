/*
 * Wraps Executor.execute and the wall clock so that callers have one object for both.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs the library's tasks on its pools and tells the time the states are stamped with.
 */
public class TaskRunner {
    public void execute(Executor pool, Runnable task) {
        pool.execute(task);
    }

    /** The time a new state is stamped with. */
    public long getEnvironment() {
        // Wall-clock milliseconds since the epoch, so the value can jump if the device clock is
        // changed.
        return System.currentTimeMillis();
    }
}
