/*
 * Checks whether one map is contained in another. compare asks only whether this item's entries
 * all appear in the other, so the other may hold extra keys. An empty item matches any other item.
 */
package com.apptimize;

import java.util.Map;

/**
 * A map of a CONTAINS_MAP condition (or one history entry it is matched against).
 */
class MapItem {
    private final Map<String, Object> values;

    MapItem(Map<String, Object> values) {
        this.values = values;
    }

    /** 0 when every entry of this item is in the other with an equal value, -1 otherwise. */
    int compare(MapItem other, MethodLookup eq) {
        // Stops at the first key that is missing or whose value differs, so for example this item
        // with a = "1" against another with a = 1 and b = 2 gives 0, because extra keys are
        // ignored and MethodLookup treats "1" and 1 as equal texts.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!other.values.containsKey(entry.getKey())
                    || !eq.areEqual(JsonUtils.unwrap(entry.getValue()), JsonUtils.unwrap(other.values.get(entry.getKey())))) {
                return -1;
            }
        }
        return 0;
    }
}
