/*
 * Ties a deferred-work handle to the one ConnectionClient it was created for; it holds no other
 * state.
 */
package com.apptimize;

/**
 * The deferred-work handle of one ConnectionClient.
 */
class DataSourceCallback implements DataSource {
    final ConnectionClient client;

    DataSourceCallback(ConnectionClient client) {
        this.client = client;
    }
}
