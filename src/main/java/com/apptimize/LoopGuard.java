/*
 * Holds one static int that the walk loops read.
 */
package com.apptimize;

/** Guard read by the walk loops; it stays 0. */
class LoopGuard {
    static int flag;
}
