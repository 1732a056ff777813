package com.apptimize;

import android.view.View;

import org.json.JSONObject;

/**
 * Extra details of one view for the dashboard.
 */
class ViewDetailsJson extends JSONObject {
    final ViewNode this$0;

    ViewDetailsJson(ViewNode node, View view) {
        this.this$0 = node;
        put("id", view.getId());
        put("visibility", view.getVisibility());
    }
}
