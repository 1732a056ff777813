/*
 * Compares boxed version numbers, where null means no version.
 */
package com.apptimize;

/**
 * Whether incoming styles are newer than those in force.
 */
final class StyleVersions {
    private StyleVersions() {
    }

    static boolean shouldUpdate(Integer current, Integer incoming) {
        // (3, 5) gives true, (5, 5) false and (null, 1) true, and a null incoming version always
        // gives false.
        return incoming != null && (current == null || incoming > current);
    }
}
