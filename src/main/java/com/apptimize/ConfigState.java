/*
 * Immutable set of named SDK values plus an optional store id. It is built from JSON or by
 * ConfigStateBuilder, and toJson turns it back into JSON with the id added under "id".
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK configuration the metadata sets: named values, under the id of the store that holds them.
 */
public class ConfigState {
    /**
     * EMPTY has no id and no values; DEFAULTS is the same instance, so an identity check against
     * either matches both.
     */
    public static final ConfigState EMPTY = new ConfigState(null, Collections.<String, Object>emptyMap());
    public static final ConfigState DEFAULTS = EMPTY;

    private final String id;
    private final Map<String, Object> values;

    ConfigState(String id, Map<String, Object> values) {
        this.id = id;
        // Copies the map before wrapping it, so later changes to the caller's map, such as the
        // builder's, do not reach this state.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    static ConfigState fromJson(JSONObject json) {
        return new ConfigState(null, JsonUtils.toStringMap(json));
    }

    String getId() {
        return id;
    }

    Map<String, Object> getValues() {
        return values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = JsonUtils.toJsonObject(values);
        // A null id writes no "id" key, so only the values appear.
        if (id != null) {
            json.put("id", id);
        }
        return json;
    }
}
