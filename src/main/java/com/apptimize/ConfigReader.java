/*
 * Read-only snapshot over a fixed map of keyed values and a list of records. Every query answers
 * from what was passed in at construction. finish and close do nothing, so callers can follow the
 * same open, read, finish, close order they use with a writer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A snapshot of an {@link EventQueue}: its values by key and its records, oldest first.
 */
class ConfigReader {
    private final Map<String, String> values;
    private final List<JSONObject> events;

    ConfigReader(Map<String, String> values, List<JSONObject> events) {
        this.values = values;
        this.events = events;
    }

    /** The value stored under the key, or null. */
    String read(String key) {
        return values.get(key);
    }

    /** The newest record, or null when there is none. */
    JSONObject getLast() {
        // An empty list gives null instead of an index error; otherwise index size-1 is the
        // newest, e.g. three records give index 2.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    int count() {
        return events.size();
    }

    /** All records, oldest first. */
    List<JSONObject> getAll() {
        // Returns the list it was built with, uncopied.
        return events;
    }

    /** Marks the read as done; a snapshot needs nothing more. */
    void finish() {
    }

    /** Ends the read; a snapshot holds nothing to release. */
    void close() {
    }
}
