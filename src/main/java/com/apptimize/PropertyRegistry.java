/*
 * Keeps every registered view property in one list and resolves a property name for a given view.
 * getPropertiesJson uses getProperty so that each name is reported once, through its most specific
 * property.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The editable properties of each kind of view, as the property modules install them.
 */
class PropertyRegistry {
    private final List<ViewProperty<?, ?, ?>> properties = new ArrayList<ViewProperty<?, ?, ?>>();
    private ViewHost viewHost;

    void setViewHost(ViewHost viewHost) {
        this.viewHost = viewHost;
    }

    void register(ViewProperty<?, ?, ?> property) {
        properties.add(property);
    }

    // The property of that name for the most specific class the view is an instance of.
    ViewProperty<?, ?, ?> getProperty(View view, String name) {
        // A candidate replaces best when best's view type is a supertype of the candidate's. For a
        // Button with "text" registered on both TextView and Button, the Button property wins. Two
        // properties on the same type make the later one win, because a class is assignable from
        // itself.
        ViewProperty<?, ?, ?> best = null;
        for (ViewProperty<?, ?, ?> property : properties) {
            if (property.getName().equals(name) && property.getViewType().isInstance(view)
                    && (best == null || best.getViewType().isAssignableFrom(property.getViewType()))) {
                best = property;
            }
        }
        return best;
    }

    JSONArray getPropertiesJson(View view) {
        // Keying by name drops duplicates; each name maps to the most specific property for this
        // view.
        Map<String, ViewProperty<?, ?, ?>> byName = new HashMap<String, ViewProperty<?, ?, ?>>();
        for (ViewProperty<?, ?, ?> property : properties) {
            if (property.getViewType().isInstance(view)) {
                byName.put(property.getName(), getProperty(view, property.getName()));
            }
        }
        JSONArray json = new JSONArray();
        for (ViewProperty<?, ?, ?> property : byName.values()) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("name", property.getName());
                entry.put("value", property.getValue(view));
                json.put(entry);
            } catch (PropertyException e) {
                Log2.warn(ViewNode.TAG, "cannot read " + property.getName(), e);
            }
        }
        return json;
    }
}
