/*
 * Queues a StyleApplier on the manager's dispatcher. The applier is given this object and reads
 * the version and the styles from its fields.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * New styles from the dashboard, applied with the current Activity.
 */
class StyleUpdate implements Runnable {
    final ViewTrackingManager manager;
    final Integer styleVersion;
    final JSONObject styles;

    StyleUpdate(ViewTrackingManager manager, Integer styleVersion, JSONObject styles) {
        this.manager = manager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        // Running only queues the work; the styles are not applied on this thread.
        manager.dispatcher.enqueue(new StyleApplier(this));
    }
}
