/*
 * Both lock and unlock do nothing, so callers never block and need no pairing.
 */
package com.apptimize;

/**
 * The lock used before storage is set up: it lets everything run.
 */
class NoOpStorageLock implements StorageLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
