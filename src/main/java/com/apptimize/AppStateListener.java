/*
 * The flag is true on going to the background and false on coming back.
 */
package com.apptimize;

/**
 * Told when the app goes to the background (no Activity started) or comes back to the foreground.
 */
public interface AppStateListener {
    void onAppStateChanged(boolean inBackground);
}
