/*
 * Within one pass over a view, apply is called for each change that ends at the view, then finish
 * once. apply saves a property's value the first time it is changed and marks the property
 * applied; finish writes the saved value back into every property not applied, then forgets that
 * value. The originals map comes from the caller, so values saved in one pass are still there in
 * the next.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Writes changes to one view and keeps each property's original value, to put back the ones
 * that no change sets any more.
 */
class ViewPropertyValues {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> originals;
    /**
     * The properties set through this object; finish restores everything else in originals.
     */
    private final Set<ViewProperty<?, ?, ?>> applied = new HashSet<ViewProperty<?, ?, ?>>();

    ViewPropertyValues(PropertyRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }

    ViewChange apply(KeyedChange change) {
        ViewProperty<?, ?, ?> property = registry.getProperty(view, change.getKey());
        // A key with no property registered for this view's class is logged and skipped; null
        // tells the caller that nothing was applied.
        if (property == null) {
            Log2.warn(ViewNode.TAG, "no property " + change.getKey() + " on " + view.getClass().getName());
            return null;
        }
        try {
            // Only the first change saves an original, so a second change to the same property
            // keeps the value from before any change. Example: alpha at 1.0 set to 0.5 and later
            // to 0.2 still has 1.0 saved.
            if (!originals.containsKey(property)) {
                originals.put(property, property.getValue(view));
            }
            // The property is marked before the write, so if the write fails, finish does not
            // restore it in this pass.
            applied.add(property);
            write(property, change.getValue());
            return new ViewChange(change);
        } catch (PropertyException e) {
            Log2.warn(ViewNode.TAG, "cannot set " + change.getKey(), e);
            return null;
        }
    }

    void finish() {
        Iterator<Map.Entry<ViewProperty<?, ?, ?>, Object>> it = originals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ViewProperty<?, ?, ?>, Object> entry = it.next();
            // Example: alpha was changed in an earlier pass and 1.0 was saved; no change sets it
            // in this pass, so finish writes 1.0 back and drops the entry, and a later change
            // saves a new original.
            if (!applied.contains(entry.getKey())) {
                try {
                    write(entry.getKey(), entry.getValue());
                } catch (PropertyException e) {
                    Log2.warn(ViewNode.TAG, "cannot restore " + entry.getKey().getName(), e);
                }
                // The entry is removed even when the restore failed, so a failed restore is not
                // tried again.
                it.remove();
            }
        }
    }

    // Writes only a value that differs, so that a write does not start another layout pass.
    private void write(ViewProperty<?, ?, ?> property, Object value) {
        Object current = property.getValue(view);
        // Numbers compare by their double value, so a Float 0.5 read from the view and a Double
        // 0.5 from JSON count as equal and nothing is written.
        boolean same = (current instanceof Number && value instanceof Number)
                ? ((Number) current).doubleValue() == ((Number) value).doubleValue()
                : (current == null ? value == null : current.equals(value));
        if (!same) {
            property.setValue(view, value);
        }
    }
}
