/*
 * Holds an immutable type and name pair that round-trips through JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The type and name of what a change set belongs to.
 */
public class NameValue {
    private final String type;
    private final String name;

    public NameValue(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * optString yields empty text for a missing key instead of throwing, so partial JSON still
     * gives a NameValue.
     */
    static NameValue fromJson(JSONObject json) {
        return new NameValue(json.optString("type"), json.optString("name"));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("name", name);
        return json;
    }
}
