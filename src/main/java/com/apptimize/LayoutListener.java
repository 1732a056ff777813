package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * A layout pass may have changed the views: apply the changes again.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTrackingManager this$0;

    LayoutListener(ViewTrackingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void onGlobalLayout() {
        this$0.reload();
    }
}
