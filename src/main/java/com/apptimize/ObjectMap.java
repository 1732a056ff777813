/*
 * Pairs each root with its view tracker and its list of screen bindings, kept in two maps with the
 * same kind of keys. remove clears both maps together so they stay in step.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view trackers and screen bindings of one kind of root (Activity, popup, object), by root.
 */
class ObjectMap<K> {
    private final Map<K, ViewTracker> trackers;
    private final Map<K, List<Item>> bindings;

    /**
     * With weak keys, an entry disappears once its root is garbage-collected, so the maps never
     * keep a root alive.
     */
    ObjectMap(boolean weakKeys) {
        if (weakKeys) {
            trackers = new WeakHashMap<K, ViewTracker>();
            bindings = new WeakHashMap<K, List<Item>>();
        } else {
            trackers = new HashMap<K, ViewTracker>();
            bindings = new HashMap<K, List<Item>>();
        }
    }

    ViewTracker getTracker(K key) {
        return trackers.get(key);
    }

    void putTracker(K key, ViewTracker tracker) {
        trackers.put(key, tracker);
    }

    List<Item> getBindings(K key) {
        return bindings.get(key);
    }

    void putBindings(K key, List<Item> list) {
        bindings.put(key, list);
    }

    /**
     * Returns a copy, so callers can iterate while trackers are added or removed, or while weak
     * entries drop.
     */
    Collection<ViewTracker> getTrackers() {
        return new ArrayList<ViewTracker>(trackers.values());
    }

    /**
     * Lists only keys that have a tracker; a root with bindings but no tracker is not included.
     */
    Collection<K> getKeys() {
        return new ArrayList<K>(trackers.keySet());
    }

    void remove(K key) {
        trackers.remove(key);
        bindings.remove(key);
    }
}
