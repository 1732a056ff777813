/*
 * Five event kinds, each mapping to a lowercase key and a dotted metric prefix; for example VIEW
 * gives "view" and "view.".
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kind of a tracked event: the app's own, a screen view, a user interaction, or the library's own.
 */
public enum EventType {
    CUSTOM,
    INTERACTION,
    INTERNAL,
    SYSTEM,
    VIEW;

    /** The name the event's record carries for its type. */
    public String getKey() {
        // Locale.US keeps the lowercasing the same whatever the device's default locale is.
        return name().toLowerCase(Locale.US);
    }

    /** The prefix of the metric that counts events of this type. */
    public String getV3Prefix() {
        return getKey() + ".";
    }
}
