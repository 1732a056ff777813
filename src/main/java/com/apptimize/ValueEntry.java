/*
 * Holds a key string and a Variant that wraps a variant id, read from the "key" and "variantId"
 * fields of a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A result entry of the earlier metadata format: the value key and the variant it came from.
 */
class ValueEntry {
    final String key;
    final Variant variant;

    ValueEntry(String key, Variant variant) {
        this.key = key;
        this.variant = variant;
    }

    static ValueEntry fromJson(JSONObject json) {
        // getString and getLong throw JSONException when either field is missing, so a partial
        // entry is never built.
        return new ValueEntry(json.getString("key"), new Variant(json.getLong("variantId")));
    }

    static class Variant {
        private final Long id;

        Variant(Long id) {
            this.id = id;
        }

        Long getId() {
            return id;
        }
    }
}
