/*
 * Keeps attributes in one map per scope, loads them from attributes.json at construction and
 * writes the whole set back after each change. The setters and clear change a scope's map and then
 * save. The readers return new maps, so callers never hold the live ones. getCurrent merges the
 * scopes in a fixed order where later scopes override earlier ones, and getByType picks one of the
 * views. Every public method except getByType is synchronized on the store, and getByType only
 * calls synchronized methods.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The attributes that targeting and events see, kept per scope. A null value removes the attribute.
 * They are kept in a file of the app.
 */
public class AttributeStore {
    /**
     * The constructor puts a map in for every scope, so get(scope) never returns null afterwards.
     */
    private final Map<AttributeScope, Map<String, Object>> scopes = new EnumMap<>(AttributeScope.class);
    private final JsonFile file;

    public AttributeStore(EventQueue queue, Environment environment) {
        this.file = new JsonFile(environment, "attributes.json");
        JSONObject saved = this.file.read();
        for (AttributeScope scope : AttributeScope.values()) {
            // A missing file, or a file without this scope's key, gives the scope an empty map.
            JSONObject values = saved != null ? saved.optJSONObject(scope.name()) : null;
            this.scopes.put(scope, values != null ? JsonUtils.toStringMap(values) : new HashMap<String, Object>());
        }
    }

    private void save() {
        // Writes the JSON form of getAll, keyed by scope name, which is the shape the constructor
        // reads back.
        this.file.write(new JSONObject(getAll()));
    }

    /** Sets the given attributes in the scope and tells whether any value changed. */
    public synchronized boolean setAttributes(AttributeScope scope, Map<String, Object> attributes) {
        if (attributes == null) {
            return false;
        }
        Map<String, Object> values = this.scopes.get(scope);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                // A removal counts as a change only if the key was present; for example, removing
                // an absent key leaves changed false and skips the save.
                changed |= values.containsKey(entry.getKey());
                values.remove(entry.getKey());
            } else if (!value.equals(values.put(entry.getKey(), value))) {
                changed = true;
            }
        }
        // The file is rewritten only when at least one value actually changed.
        if (changed) {
            save();
        }
        return changed;
    }

    public synchronized void clear(AttributeScope scope) {
        // Clearing always saves, even when the scope was already empty.
        this.scopes.get(scope).clear();
        save();
    }

    public synchronized Map<String, Object> getByScope(AttributeScope scope) {
        return new HashMap<>(this.scopes.get(scope));
    }

    /** The attributes of every scope in one map; the app's user attributes win over the others. */
    public synchronized Map<String, Object> getCurrent() {
        Map<String, Object> current = new HashMap<>();
        // Later putAll calls win, so precedence is USER over DEVICE over APP_KEY over CONFIG; for
        // example, a key set in both CONFIG and USER takes USER's value.
        current.putAll(this.scopes.get(AttributeScope.CONFIG));
        current.putAll(this.scopes.get(AttributeScope.APP_KEY));
        current.putAll(this.scopes.get(AttributeScope.DEVICE));
        current.putAll(this.scopes.get(AttributeScope.USER));
        return current;
    }

    /** The attributes the app set (user and device). */
    public synchronized Map<String, Object> getPersistent() {
        Map<String, Object> persistent = new HashMap<>(this.scopes.get(AttributeScope.DEVICE));
        persistent.putAll(this.scopes.get(AttributeScope.USER));
        return persistent;
    }

    /** Every scope's attributes, by scope name. */
    public synchronized Map<String, Object> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : this.scopes.entrySet()) {
            // Each scope's map is copied, so the result shares no maps with the store.
            all.put(entry.getKey().name(), new HashMap<>(entry.getValue()));
        }
        return all;
    }

    public Map<String, Object> getByType(AttributeType type) {
        switch (type) {
            case PERSISTENT:
                return getPersistent();
            case ALL:
                return getAll();
            // CURRENT, and any value not handled above, gets the merged view.
            default:
                return getCurrent();
        }
    }
}
