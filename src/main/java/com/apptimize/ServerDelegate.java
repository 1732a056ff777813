package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The dashboard's commands for the visual editor.
 */
class ServerDelegate implements CommandDelegate {
    final ViewTrackingManager manager;

    ServerDelegate(ViewTrackingManager manager, AccessMarker marker) {
        this.manager = manager;
    }

    @Override
    public void refresh() {
        ViewTrackingManager.access$3900(manager, false);
    }

    @Override
    public void onCommand(JSONObject command) {
        ViewTrackingManager.access$3800(manager, command);
    }

    @Override
    public void onRequest(JSONObject request) {
        ViewTrackingManager.access$3800(manager, request);
    }

    @Override
    public void onQuery(JSONObject query) {
        ViewTrackingManager.access$3800(manager, query);
    }

    @Override
    public void onAction(JSONObject action) {
        ViewTrackingManager.access$3800(manager, action);
    }

    @Override
    public void onUpdate(final JSONObject update) {
        manager.dispatcher.enqueue(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                ViewTrackingManager.access$3600(manager, activity, update);
            }
        });
    }

    @Override
    public void onEvent(JSONObject event) {
        ViewTrackingManager.access$3800(manager, event);
    }
}
