/*
 * Reads one boolean from the store's preferences for a context and hands it back through an
 * AtomicReference. A caller on another thread can read the value after the task runs.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a boolean preference; a value of another type under the key reads as the default.
 */
class GetBooleanTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<Boolean> result;
    final Context context;
    final String key;
    final boolean defaultValue;

    GetBooleanTask(PreferenceStore store, AtomicReference<Boolean> result, Context context, String key, boolean defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            result.set(store.getPreferences(context).getBoolean(key, defaultValue));
        } catch (ClassCastException e) {
            result.set(defaultValue);
        }
    }
}
