/*
 * Single-method unit of work; process does the whole task.
 */
package com.apptimize;

/**
 * Work that OwnerRunnable runs.
 */
interface BackgroundTask {
    void process();
}
