/*
 * Reacts to scroll changes by reloading the tracked changes.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Scrolling may have brought new views: apply the changes again.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTrackingManager manager;

    ScrollListener(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScrollChanged() {
        // Runs on every scroll change, so reload may be called many times in quick succession.
        manager.reload();
    }
}
