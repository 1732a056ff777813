/*
 * Callback that stages one change on a preferences editor it is handed.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * One edit of the library's preferences.
 */
interface PrefsEditor {
    void edit(SharedPreferences prefs, SharedPreferences.Editor editor);
}
