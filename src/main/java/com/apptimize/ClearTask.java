/*
 * Preference edit that removes every key by calling clear on the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements PrefsEditor {
    final PreferenceStore store;

    ClearTask(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
