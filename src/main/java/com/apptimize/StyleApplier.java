/*
 * Activity callback that checks with StyleVersions whether an update is due. If so, it stores the
 * parent's styles in the shared config and reapplies that config to the manager's trackers.
 */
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
        // The activity argument is ignored, so the decision depends only on the config's style
        // version and the parent's style version.
        if (StyleVersions.shouldUpdate(parent.manager.config.getStyleVersion(), parent.styleVersion)) {
            parent.manager.config.setStyles(parent.styles);
            for (ViewTracker tracker : parent.manager.getAllTrackers()) {
                tracker.applyConfig(parent.manager.config);
                if (foobar != 0) {
                    break;
                }
            }
        }
    }
}
