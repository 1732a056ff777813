/*
 * Holds a single EventLogger reference; a later register replaces the earlier one, and volatile
 * makes the new one visible to other threads.
 */
package com.apptimize;

/**
 * Holds the event logger that uploads are scheduled for; the logger registers itself when it is built.
 */
class UploadScheduler {
    private volatile EventLogger logger;

    void register(EventLogger logger) {
        this.logger = logger;
    }
}
