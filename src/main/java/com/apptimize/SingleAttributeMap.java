package com.apptimize;

import java.util.HashMap;

/**
 * The attributes map of one attribute.
 */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager3 experimentManager3, String key, Object value) {
        put(key, value);
    }
}
