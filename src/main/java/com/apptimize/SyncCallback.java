package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DashboardSession's side of the dashboard link: says hello when the link opens, hands each message to processMessage,
 * and marks the handshake undone when the link is down.
 */
class SyncCallback implements ConnectionListener {
    final DashboardSession flags;

    SyncCallback(DashboardSession flags, AccessMarker marker) {
        this.flags = flags;
    }

    @Override
    public void onOpen() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("type", "hello");
            hello.put("appKey", flags.appKey);
            hello.put("userId", flags.userId);
            hello.put("deviceName", flags.deviceId);
            flags.uploader.send(hello);
        } catch (JSONException e) {
            Log2.warn(DashboardSession.TAG, "could not build the hello message", e);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        flags.processMessage(message, flags.responseListener);
    }

    @Override
    public void onRetryScheduled() {
        DashboardSession.applyStarted(flags, false);
    }
}
