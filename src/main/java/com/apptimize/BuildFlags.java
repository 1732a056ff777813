/*
 * Holds static switches that other code reads as guards; dispatch hands a task straight to the
 * given executor.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Build-time switches, read as guards, and the hand-off of a task to an executor.
 */
final class BuildFlags {
    static boolean enabled;
    static int FLAG;

    static void dispatch(Executor executor, Runnable task) {
        executor.execute(task);
    }
}
