/*
 * A single-method hook for writing state to storage.
 */
package com.apptimize;

/**
 * Writes state to storage; PersistTask runs it in the service process.
 */
interface Persister {
    void persist();
}
