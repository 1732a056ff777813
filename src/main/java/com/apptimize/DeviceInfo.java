package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The device conditions of a payload, which must all hold.
 */
class DeviceInfo {
    private final ItemList conditions;

    DeviceInfo(ItemList conditions) {
        this.conditions = conditions;
    }

    static DeviceInfo fromJson(JSONObject json, AppConfig2 config) {
        return new DeviceInfo(ItemList.fromJson(json, config));
    }

    void toJson(JSONObject json) {
        conditions.toJson(json);
    }

    List<Event> getItems() {
        return conditions.getItems();
    }
}
