/*
 * JSON object for one experiment of a preview, filled at construction with the id and with the
 * variants and assignments the experiment reports for the given client.
 */
package com.apptimize;

/**
 * One experiment of a preview for the dashboard: its id, variants and assignments.
 */
class AssignmentJson extends org.json.JSONObject {
    AssignmentJson(DashboardSession flags, Long id, JsonSource experiment, ClientInfo clientInfo) {
        put("id", id);
        put("variants", experiment.getVariantsJson(clientInfo));
        put("assignments", experiment.getAssignmentsJson(clientInfo));
    }
}
