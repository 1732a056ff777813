/*
 * Wraps an ItemList of device conditions parsed from JSON and passes serialization and item access
 * straight through to it.
 */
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

    static DeviceInfo fromJson(JSONObject json, Environment config) {
        return new DeviceInfo(ItemList.fromJson(json, config));
    }

    /** The device for the requests' user agent, from Build's fields (no lookup by name). */
    static String userAgent() {
        // Release, then manufacturer and model: for example, release 13, manufacturer "Foo" and
        // model "Bar" give "Android 13; Foo Bar".
        return "Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    void toJson(JSONObject json) {
        conditions.toJson(json);
    }

    List<Event> getItems() {
        return conditions.getItems();
    }
}
