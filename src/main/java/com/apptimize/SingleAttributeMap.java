/*
 * A mutable map that starts with exactly one key and value.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The attributes map of one attribute.
 */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentEngine engine, String key, Object value) {
        put(key, value);
    }
}
