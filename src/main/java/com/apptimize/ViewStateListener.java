/*
 * Each time the view is attached to a window, this calls reload on its node so the changes are
 * applied again; detachment does nothing.
 */
package com.apptimize;

import android.view.View;

/**
 * Applies the node's changes again when its view is attached to a window.
 */
class ViewStateListener implements View.OnAttachStateChangeListener {
    final ViewNode node;
    final View view;

    ViewStateListener(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        node.reload();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
