/*
 * Reacts to three link events using the session's fields and methods, and keeps no state of its
 * own.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DashboardSession's side of the dashboard link: says hello when the link opens, hands each message to processMessage,
 * and marks the handshake undone when the link is down.
 */
class SyncCallback implements ConnectionListener {
    final DashboardSession session;

    SyncCallback(DashboardSession session, AccessMarker marker) {
        this.session = session;
    }

    @Override
    public void onOpen() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("type", "hello");
            hello.put("appKey", session.appKey);
            hello.put("userId", session.userId);
            // The device id goes out under the deviceName key.
            hello.put("deviceName", session.deviceId);
            session.uploader.send(hello);
        } catch (JSONException e) {
            Log2.warn(DashboardSession.TAG, "could not build the hello message", e);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        session.processMessage(message, session.environment);
    }

    @Override
    public void onRetryScheduled() {
        session.setStarted(false);
    }
}
