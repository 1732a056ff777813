package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The dashboard's commands for the visual editor.
 */
class ServerDelegate implements CommandDelegate {
    final ViewTrackingManager this$0;

    ServerDelegate(ViewTrackingManager manager, AccessMarker marker) {
        this.this$0 = manager;
    }

    @Override
    public void refresh() {
        ViewTrackingManager.access$3900(this$0, false);
    }

    @Override
    public void onCommand(JSONObject command) {
        ViewTrackingManager.access$3800(this$0, command);
    }

    @Override
    public void onRequest(JSONObject request) {
        ViewTrackingManager.access$3800(this$0, request);
    }

    @Override
    public void onQuery(JSONObject query) {
        ViewTrackingManager.access$3800(this$0, query);
    }

    @Override
    public void onAction(JSONObject action) {
        ViewTrackingManager.access$3800(this$0, action);
    }

    @Override
    public void onUpdate(final JSONObject update) {
        this$0.dispatcher.enqueue(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                ViewTrackingManager.access$3600(this$0, activity, update);
            }
        });
    }

    @Override
    public void onEvent(JSONObject event) {
        ViewTrackingManager.access$3800(this$0, event);
    }
}
