/*
 * Reads the offline boolean preference on each call, defaulting to false; without a preference
 * store it always reports online.
 */
package com.apptimize;

import android.content.Context;

/**
 * The library's offline switch, kept in its preferences: while it is on, no request is sent.
 */
class ApptimizeStore {
    private final Context context;
    private final PreferenceStore preferences;

    ApptimizeStore(Context context, PreferenceStore preferences, Environment environment) {
        this.context = context;
        this.preferences = preferences;
    }

    boolean isOffline() {
        return preferences != null && preferences.getBoolean(context, "offline", false);
    }
}
