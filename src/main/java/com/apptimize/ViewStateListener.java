package com.apptimize;

import android.view.View;

/**
 * Applies the node's changes again when its view is attached to a window.
 */
class ViewStateListener implements View.OnAttachStateChangeListener {
    final ViewNode this$0;
    final View view;

    ViewStateListener(ViewNode node, View view) {
        this.this$0 = node;
        this.view = view;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        this$0.reload();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
