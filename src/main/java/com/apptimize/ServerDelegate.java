/*
 * Routes each dashboard callback to the ViewTrackingManager. Commands, requests, queries, actions
 * and events all go to handleEvent unchanged, refresh schedules an update, and an update is
 * deferred to the dispatcher.
 */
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
        manager.scheduleUpdate(false);
    }

    @Override
    public void onCommand(JSONObject command) {
        manager.handleEvent(command);
    }

    @Override
    public void onRequest(JSONObject request) {
        manager.handleEvent(request);
    }

    @Override
    public void onQuery(JSONObject query) {
        manager.handleEvent(query);
    }

    @Override
    public void onAction(JSONObject action) {
        manager.handleEvent(action);
    }

    @Override
    public void onUpdate(final JSONObject update) {
        // Applying experiments needs an Activity, so the update is queued and runs when the
        // dispatcher hands one over. The parameter is final so the inner listener can capture it.
        manager.dispatcher.enqueue(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                manager.applyExperiments(activity, update);
            }
        });
    }

    @Override
    public void onEvent(JSONObject event) {
        manager.handleEvent(event);
    }
}
