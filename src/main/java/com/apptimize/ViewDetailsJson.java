/*
 * A JSONObject filled at construction with the view's integer id and its visibility constant; it
 * also keeps the node as a field.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONObject;

/**
 * Extra details of one view for the dashboard.
 */
class ViewDetailsJson extends JSONObject {
    final ViewNode node;

    ViewDetailsJson(ViewNode node, View view) {
        this.node = node;
        put("id", view.getId());
        put("visibility", view.getVisibility());
    }
}
