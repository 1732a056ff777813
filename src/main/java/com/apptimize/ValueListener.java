/*
 * The interface pairs a named operation, which returns a checksum of the owner's state, with a
 * Handle whose single done method signals that an update was handled.
 */
package com.apptimize;

/**
 * A cross-process channel as the hub sees it: registered in the core under its id
 * ({@link ApptimizeCore#registerListener}), it applies a named operation to its owner in this process.
 */
public interface ValueListener {
    /**
     * Applies the named operation with these arguments in this process.
     * @return the owner's checksum afterwards
     */
    long computeCsv(String name, Object[] args);

    /**
     * @return the handle that the hub signals once it has handled an update for this channel
     */
    Handle getHandle();

    interface Handle {
        void done();
    }
}
