/*
 * Wraps an immutable map of string keys to booleans and converts it to and from org.json objects;
 * the constructor copies the given map, so later changes to the caller's map are not seen here.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BoolMap {
    private Map<String, Boolean> values;

    public BoolMap() {
        values = Collections.emptyMap();
    }

    public BoolMap(Map<String, Boolean> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static BoolMap fromJson(JSONObject json) {
        return new BoolMap(JsonUtils.toTypedMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        // Builds a new JSONObject from the stored map, giving one boolean member per key.
        return new JSONObject(values);
    }

    public Map<String, Boolean> getValues() {
        return values;
    }

}
