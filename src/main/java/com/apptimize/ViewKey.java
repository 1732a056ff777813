/*
 * Wraps an owner object; because equals and hashCode are not overridden, two keys made for the
 * same owner are still different keys.
 */
package com.apptimize;

/**
 * The owner of a popup or dialog window; equal only to itself.
 */
class ViewKey {
    private final Object object;

    ViewKey(Object object) {
        this.object = object;
    }

    Object getObject() {
        return object;
    }
}
