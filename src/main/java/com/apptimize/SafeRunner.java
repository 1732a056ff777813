/*
 * Runs a task on the calling thread and swallows any failure.
 */
package com.apptimize;

/**
 * Runs a task on the calling thread and logs whatever it throws.
 */
class SafeRunner {
    static void execute(String logTag, Runnable task, String name) {
        try {
            // Catching Throwable covers Errors too, so the caller's thread always continues and
            // nothing is rethrown.
            task.run();
        } catch (Throwable t) {
            Log2.error(logTag, "task failed: " + name, t);
        }
    }
}
