/*
 * When run, it queues a PopupListener for the key and root on the manager's dispatcher instead of
 * tracking the popup directly.
 */
package com.apptimize;

import android.view.View;

/**
 * Tracks a popup window once there is a current Activity.
 */
class ViewRunnable implements Runnable {
    final ViewTrackingManager manager;
    final ViewKey key;
    final View root;

    ViewRunnable(ViewTrackingManager manager, ViewKey key, View root) {
        this.manager = manager;
        this.key = key;
        this.root = root;
    }

    @Override
    public void run() {
        manager.dispatcher.enqueue(new PopupListener(manager, key, root));
    }
}
