/*
 * Holds a config change that sets one named view property to a value, on top of the path kept by
 * ConfigChange.
 */
package com.apptimize;

import java.util.List;

/**
 * Sets the view property named by the key to a value.
 */
class KeyedChange extends ConfigChange {
    private final String key;
    /**
     * The value is kept as given and is not converted here.
     */
    private final Object value;

    KeyedChange(List<Item> path, String key, Object value) {
        super(path);
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "key=null".
        return key + "=" + value;
    }
}
