/*
 * Holds the open mode for the preferences.
 */
package com.apptimize;

import android.content.Context;

/**
 * The mode the library's preferences are opened with (API 11 and up): shared between the app's processes.
 */
class PrefsMode {
    /**
     * Not final, so other code can reassign it before the preferences are opened.
     */
    static int flag = Context.MODE_MULTI_PROCESS;
}
