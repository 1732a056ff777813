/*
 * Reasons the library may disable itself; the only value marks a secondary process.
 */
package com.apptimize;

/**
 * Why the library has turned itself off.
 */
public enum DisableReason {
    SECONDARY_PROCESS
}
