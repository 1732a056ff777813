/*
 * Turns error reports into warning logs tagged Flags, with an optional throwable or detail map.
 * fileLogging is a process-wide static switch.
 */
package com.apptimize;

import java.util.Map;

/**
 * The error reporter: logs each reported error.
 * {@link #fileLogging} is the build switch of FileLogger.
 */
public class Flags {
    public static boolean fileLogging = false;
    private static final String TAG = "Flags";

    public void report(ErrorType type) {
        // The cast picks the Throwable overload, because a bare null would match both two-argument
        // forms.
        report(type, (Throwable) null);
    }

    public void report(ErrorType type, Throwable e) {
        Log2.warn(TAG, "error reported: " + type, e);
    }

    public void report(ErrorType type, Map<String, ?> details) {
        Log2.warn(TAG, "error reported: " + type + " " + details);
    }
}
