/*
 * Measures the time elapsed since the stamp given at creation and logs it.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * A stretch of work begun by SessionFactory; end() logs how long it took.
 */
final class SessionHandle {
    private static final String TAG = SessionHandle.class.getSimpleName();
    private final long startTime;

    SessionHandle(long startTime) {
        this.startTime = startTime;
    }

    void end() {
        // Each call logs the time since creation: begun at 1000 and ended at 1250, it logs 250 ms.
        Log2.debug(TAG, "setup took " + (SystemClock.elapsedRealtime() - this.startTime) + " ms");
    }
}
