/*
 * A JSONObject whose constructor fills "name" from the variable and "type" and "value" from the
 * arguments.
 */
package com.apptimize;

/**
 * One dynamic variable for the dashboard: its name, type and default value.
 */
class VariableJson extends org.json.JSONObject {
    VariableJson(DashboardSession flags, ApptimizeVar variable, String type, Object value) {
        put("name", variable.name);
        put("type", type);
        put("value", value);
    }
}
