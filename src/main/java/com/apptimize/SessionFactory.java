/*
 * Makes a SessionHandle stamped with the monotonic clock, so changes to the wall clock do not skew
 * the timing.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * Starts timing one stretch of work (the library's setup).
 */
final class SessionFactory {
    private SessionFactory() {
    }

    static SessionHandle begin() {
        return new SessionHandle(SystemClock.elapsedRealtime());
    }
}
