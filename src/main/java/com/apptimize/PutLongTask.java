/*
 * Edit that puts one long under its key. Like the boolean edit it only stages the value; the
 * caller commits the editor afterwards.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutLongTask implements PrefsEditor {
    final PreferenceStore store;
    final String key;
    final long value;

    PutLongTask(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
