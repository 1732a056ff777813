/*
 * Keeps a map from flag name to on or off, rebuilt from scratch by each resolve call from a
 * metadata object and client info. getFlags reads the map, and both methods are synchronized on
 * the store.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The feature flags of this install, resolved from the flag section of each new metadata: a flag is on when
 * all its conditions hold (or when its value is true, for a flag without conditions).
 */
public class FeatureFlagStore {
    private final Environment config;
    private Map<String, Boolean> flags = new HashMap<>();

    public FeatureFlagStore(EventQueue queue, Environment config) {
        this.config = config;
    }

    public synchronized void resolve(JSONObject metadata, ClientInfo info) {
        Map<String, Boolean> resolved = new HashMap<>();
        for (Iterator<String> names = metadata.keys(); names.hasNext(); ) {
            String name = names.next();
            // parseConditions returns null when the name carries no conditions. The value itself
            // then decides through optBoolean, and anything optBoolean cannot read as a boolean
            // counts as false.
            List<Event> conditions = ServerResponse.parseConditions(metadata, name, this.config);
            boolean on;
            if (conditions == null) {
                on = metadata.optBoolean(name);
            } else {
                on = true;
                for (Event condition : conditions) {
                    // Every condition is evaluated with no early exit. A null or false result
                    // turns the flag off, and an empty list leaves it on.
                    on &= Boolean.TRUE.equals(condition.evaluate(info));
                }
            }
            resolved.put(name, on);
        }
        // The whole map is replaced, so a map that getFlags already returned is never changed
        // afterwards.
        this.flags = resolved;
    }

    public synchronized Map<String, Boolean> getFlags() {
        return this.flags;
    }
}
