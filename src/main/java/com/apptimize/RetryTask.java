/*
 * Calls the client's retry hook from the Timer thread when scheduled.
 */
package com.apptimize;

import java.util.TimerTask;

/**
 * Fires the client's retry.
 */
class RetryTask extends TimerTask {
    final ConnectionClient client;

    RetryTask(ConnectionClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.onRetryTimer();
    }
}
