/*
 * A source of foreground and background changes that listeners subscribe to through addListener.
 */
package com.apptimize;

/**
 * A source of app foreground/background changes.
 */
public interface Observable {
    void addListener(AppStateListener listener);
}
