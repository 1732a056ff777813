/*
 * Marks the end of the dashboard handshake by writing an info log line.
 */
package com.apptimize;

/**
 * Hook for the dashboard's handshake.
 */
class Lifecycle {
    private static final String TAG = Lifecycle.class.getSimpleName();

    static void notifyStarted() {
        Log2.info(TAG, "dashboard handshake done");
    }
}
