package com.apptimize;

import android.view.View;

/**
 * Tracks a popup window once there is a current Activity.
 */
class ViewRunnable implements Runnable {
    final ViewTrackingManager this$0;
    final ViewKey key;
    final View root;

    ViewRunnable(ViewTrackingManager manager, ViewKey key, View root) {
        this.this$0 = manager;
        this.key = key;
        this.root = root;
    }

    @Override
    public void run() {
        this$0.dispatcher.enqueue(new PopupListener(this$0, key, root));
    }
}
