/*
 * Callbacks for dashboard editor messages: refresh, plus one handler per message kind that
 * receives the message as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Carries out the dashboard's visual-editor commands.
 */
interface CommandDelegate {
    void refresh();

    void onCommand(JSONObject command);

    void onRequest(JSONObject request);

    void onQuery(JSONObject query);

    void onAction(JSONObject action);

    void onUpdate(JSONObject update);

    void onEvent(JSONObject event);
}
