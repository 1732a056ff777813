/*
 * Re-applies the view changes after every global layout pass, because a layout pass may replace or
 * rebind views.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * A layout pass may have changed the views: apply the changes again.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTrackingManager manager;

    LayoutListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onGlobalLayout() {
        // This runs on every layout pass of the watched tree, so reload is called as often as
        // layouts happen.
        manager.reload();
    }
}
