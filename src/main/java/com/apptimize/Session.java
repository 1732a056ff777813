/*
 * Uses the process id, so every Session in one process reports the same id.
 */
package com.apptimize;

/**
 * The library's run in this process; its id tells the lines of one run apart in the debug file log.
 */
final class Session {
    int getId() {
        return android.os.Process.myPid();
    }
}
