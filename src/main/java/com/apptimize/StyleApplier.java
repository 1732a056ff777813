package com.apptimize;

import android.app.Activity;

class StyleApplier implements ActivityListener {
    final StyleUpdate parent;

    StyleApplier(StyleUpdate parent) {
        this.parent = parent;
    }

    @Override
    public void onActivity(Activity ignoredActivity) {
        int foobar = EventBuffer.guard;
        if (StyleVersions.shouldUpdate(parent.this$0.config.getStyleVersion(), parent.val$styleVersion)) {
            parent.this$0.config.setStyles(parent.val$styles);
            for (ViewTracker tracker : parent.this$0.getAllTrackers()) {
                tracker.applyConfig(parent.this$0.config);
                if (foobar != 0) {
                    break;
                }
            }
        }
    }
}
