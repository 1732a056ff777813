/*
 * Callbacks a connection client uses to report that the link opened, that a JSON message arrived,
 * and that a retry was scheduled.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hears ConnectionClient: the link is open (onOpen), a message came, the link is down and a retry is scheduled.
 */
interface ConnectionListener {
    void onOpen();

    void onMessage(JSONObject message);

    void onRetryScheduled();
}
