package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Scrolling may have brought new views: apply the changes again.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTrackingManager this$0;

    ScrollListener(ViewTrackingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onScrollChanged() {
        this$0.reload();
    }
}
