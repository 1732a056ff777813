package com.apptimize;

import org.json.JSONObject;

/**
 * New styles from the dashboard, applied with the current Activity.
 */
class StyleUpdate implements Runnable {
    final ViewTrackingManager this$0;
    final Integer val$styleVersion;
    final JSONObject val$styles;

    StyleUpdate(ViewTrackingManager manager, Integer styleVersion, JSONObject styles) {
        this.this$0 = manager;
        this.val$styleVersion = styleVersion;
        this.val$styles = styles;
    }

    @Override
    public void run() {
        this$0.dispatcher.enqueue(new StyleApplier(this));
    }
}
