/*
 * A dynamic variable's value, keyed by type, optional nested type and short name. It is read from
 * and written back to the same JSON fields.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The value of a dynamic variable.
 */
public class StringValue extends StoredValue {
    private final String shortName;
    private final String nestedType;
    private final Object value;

    StringValue(String shortName, String type, String nestedType, Object value, boolean useFallback) {
        // The full key is built once here and getName returns it; the short name is kept
        // separately for toJson.
        super(StringUtils.join(type, nestedType, shortName), type, useFallback);
        this.shortName = shortName;
        this.nestedType = nestedType;
        this.value = value;
    }

    static StringValue fromJson(JSONObject json) {
        // A missing name throws JSONException. nestedType stays null unless the field is present,
        // useFallback defaults to false, and the value goes through JsonUtils.unwrap.
        return new StringValue(json.getString("name"), json.optString("type"),
                json.has("nestedType") ? json.getString("nestedType") : null,
                JsonUtils.unwrap(json.opt("value")), json.optBoolean("useFallback"));
    }

    public String getNestedType() {
        return nestedType;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("kind", "variable");
        json.put("name", shortName);
        json.put("type", getType());
        if (nestedType != null) {
            json.put("nestedType", nestedType);
        }
        // A null value writes no value field at all.
        if (value != null) {
            // JSONObject.wrap converts collections, maps and arrays to their JSON forms.
            json.put("value", JSONObject.wrap(value));
        }
        json.put("useFallback", useFallback());
        return json;
    }
}
