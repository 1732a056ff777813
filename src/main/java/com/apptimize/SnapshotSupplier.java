/*
 * Returns the ClientInfo on request.
 */
package com.apptimize;

/**
 * Gives the client information that targeting is evaluated against.
 */
public interface SnapshotSupplier {
    ClientInfo getSnapshot();
}
