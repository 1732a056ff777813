/*
 * Edit that puts one boolean under its key. It only stages the value, so committing is left to
 * whoever runs the edit, such as RegisterCallbackTask.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutBooleanTask implements PrefsEditor {
    final PreferenceStore store;
    final String key;
    final boolean value;

    PutBooleanTask(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
