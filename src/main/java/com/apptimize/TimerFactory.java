/*
 * Gives out new daemon timers and the wall clock, and returns the given callback as the data
 * source.
 */
package com.apptimize;

import java.util.Timer;

/**
 * Hands out the environment's timers and its clock.
 */
public class TimerFactory {
    /** A daemon timer: a dropped timer does not keep the process alive. */
    public Timer newTimer() {
        return new Timer(true);
    }

    public DataSource createDataSource(DataSourceCallback callback) {
        // The callback itself serves as the data source; no wrapper is made.
        return callback;
    }

    /** The current time, in milliseconds. */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
