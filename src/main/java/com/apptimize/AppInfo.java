/*
 * Wraps a parsed ItemList of conditions and delegates both reading from and writing to JSON to it,
 * so the JSON form is exactly the list's.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The conditions of a payload of which any one activates it.
 */
class AppInfo {
    private final ItemList conditions;

    AppInfo(ItemList conditions) {
        this.conditions = conditions;
    }

    static AppInfo fromJson(JSONObject json, Environment config) {
        return new AppInfo(ItemList.fromJson(json, config));
    }

    void toJson(JSONObject json) {
        conditions.toJson(json);
    }

    List<Event> getItems() {
        return conditions.getItems();
    }
}
