/*
 * A single static int shared by the whole process, zero until something assigns it.
 */
package com.apptimize;

/** Guard read by the walk loops; it stays 0. */
class StateFlags {
    static int loopGuard;
}
