/*
 * Runnable that, when run, removes one key from the tracking manager's view cache; it holds only
 * the manager and key given at construction.
 */
package com.apptimize;

/**
 * Forgets a popup window that went away.
 */
class DetachRunnable implements Runnable {
    final ViewTrackingManager manager;
    final ViewKey key;

    DetachRunnable(ViewTrackingManager manager, ViewKey key) {
        this.manager = manager;
        this.key = key;
    }

    @Override
    public void run() {
        manager.viewCache.remove(key);
    }
}
