/*
 * Immutable pair of the time a marker file was written and its text, both set in the constructor
 * and read through the two getters.
 */
package com.apptimize;

import java.util.Date;

/**
 * A marker file as read: when it was written and what it said (null if it could not be read).
 */
class CacheEntry {
    private final Date timestamp;
    private final String message;

    CacheEntry(Date timestamp, String message, AccessMarker marker) {
        this.timestamp = timestamp;
        this.message = message;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getMessage() {
        return message;
    }
}
