/*
 * Gives library code one logging entry point, where each level maps directly onto an
 * android.util.Log call with the same tag, message and optional throwable. Fatal has no level of
 * its own and writes at error level, the same as error.
 */
package com.apptimize;

import android.util.Log;

/**
 * The library's log: every level goes to android.util.Log.
 */
public final class Log2 {
    public static int counter;

    private Log2() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void verbose(String tag, String message, Throwable e) {
        Log.v(tag, message, e);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable e) {
        Log.i(tag, message, e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void fatal(String tag, String message) {
        // This writes at error level, so a fatal message looks like any error in the log.
        Log.e(tag, message);
    }

    public static void fatal(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
