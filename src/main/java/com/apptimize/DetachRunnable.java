package com.apptimize;

/**
 * Forgets a popup window that went away.
 */
class DetachRunnable implements Runnable {
    final ViewTrackingManager this$0;
    final ViewKey key;

    DetachRunnable(ViewTrackingManager manager, ViewKey key) {
        this.this$0 = manager;
        this.key = key;
    }

    @Override
    public void run() {
        this$0.viewCache.remove(key);
    }
}
