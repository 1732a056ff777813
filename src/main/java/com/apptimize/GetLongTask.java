/*
 * Reads one long preference and publishes it in the shared AtomicReference, which the caller reads
 * once run has finished.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a long preference; a value of another type under the key reads as the default.
 */
class GetLongTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<Long> result;
    final Context context;
    final String key;
    final long defaultValue;

    GetLongTask(PreferenceStore store, AtomicReference<Long> result, Context context, String key, long defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            result.set(store.getPreferences(context).getLong(key, defaultValue));
        } catch (ClassCastException e) {
            result.set(defaultValue);
        }
    }
}
