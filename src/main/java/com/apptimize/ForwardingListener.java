/*
 * Passes every listener callback straight to a DashboardSession. Enrollment times are sent as
 * heartbeats, and events are forwarded with name, type and metadata unchanged.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final DashboardSession target;

    private ForwardingListener(DashboardSession connection) {
        this.target = connection;
    }

    /**
     * The second argument is not kept; only the session is stored.
     */
    ForwardingListener(DashboardSession connection, AccessMarker blueprint) {
        this(connection);
    }

    @Override
    public void onEnrolled(long time) {
        this.target.sendHeartbeat(time);
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> metaData) {
        this.target.sendEvent(name, type, metaData);
    }
}
