package com.apptimize;

import java.util.Map;

class ForwardingListener implements EventListener {
    final ServerCommandHandler target;

    private ForwardingListener(ServerCommandHandler connection) {
        this.target = connection;
    }

    ForwardingListener(ServerCommandHandler connection, ExperimentJson blueprint) {
        this(connection);
    }

    @Override
    public void onTime(long time) {
        this.target.sendHeartbeat(time);
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> metaData) {
        this.target.sendEvent(name, type, metaData);
    }
}
