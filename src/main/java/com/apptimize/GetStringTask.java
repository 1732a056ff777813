/*
 * Reads one string preference into the shared AtomicReference. The default, which may be null, is
 * used both for a missing key and for a mistyped one.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a string preference; a value of another type under the key reads as the default.
 */
class GetStringTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<String> result;
    final Context context;
    final String key;
    final String defaultValue;

    GetStringTask(PreferenceStore store, AtomicReference<String> result, Context context, String key, String defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            result.set(store.getPreferences(context).getString(key, defaultValue));
        } catch (ClassCastException e) {
            result.set(defaultValue);
        }
    }
}
