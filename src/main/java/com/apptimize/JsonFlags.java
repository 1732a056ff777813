/*
 * Holds one static boolean that JsonUtils loops read.
 */
package com.apptimize;

/**
 * Guard read by the loops of JsonUtils; stays false.
 */
final class JsonFlags {
    static boolean loopGuard;
}
