/*
 * Runs one PrefsEditor against freshly obtained preferences.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runs one edit of the preferences and commits it at once, so that a read straight after sees it.
 */
class RegisterCallbackTask implements Runnable {
    final PreferenceStore store;
    final Context context;
    final PrefsEditor editor;

    RegisterCallbackTask(PreferenceStore store, Context context, PrefsEditor editor) {
        this.store = store;
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // The edit gets the preferences as well as the editor, so it can read current values
        // before writing.
        editor.edit(prefs, edit);
        edit.commit();
    }
}
