/*
 * Base of the leaf values: a full key, a type and a fallback flag. The value and its JSON form are
 * left to subclasses.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A value that a variant sets under a key.
 */
public abstract class StoredValue extends StringUtils {
    private final String name;
    private final String type;
    private final boolean useFallback;

    /**
     * Subclasses pass the key already built by StringUtils.join from the same type, so the name
     * and the type agree.
     */
    StoredValue(String name, String type, boolean useFallback) {
        this.name = name;
        this.type = type;
        this.useFallback = useFallback;
    }

    /** The full key, as {@link StringUtils#join} makes it. */
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** Whether the caller keeps its default value. */
    public boolean useFallback() {
        return useFallback;
    }

    public abstract Object getValue();

    public abstract JSONObject toJson();
}
