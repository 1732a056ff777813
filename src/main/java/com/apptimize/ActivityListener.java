/*
 * A single-method callback taking the Activity the work should act on.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that needs the current Activity; {@link EventBuffer#enqueue} runs it on the UI thread.
 */
interface ActivityListener {
    void onActivity(Activity activity);
}
