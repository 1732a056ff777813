/*
 * Stages a single string value under its key on a SharedPreferences editor; committing or applying
 * the edit is left to whoever supplies the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PrefsEditor
{
    final String key;
    final String value;
    final PreferenceStore preferenceStore;

    StringPrefWriter(PreferenceStore preferenceStore, String key, String value) {
        this.preferenceStore = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor)
    {
        editor.putString(key, value);
    }
}
