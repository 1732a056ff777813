/*
 * Callers pair lock with unlock, and either call may fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * A lock around a section that must not run in two processes at once.
 */
interface StorageLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
