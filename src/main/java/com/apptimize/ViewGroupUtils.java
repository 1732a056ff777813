/*
 * Returns a new JSONObject that holds only the group's clipChildren flag; getClipChildren exists
 * only from API 18, so callers must check the level first.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * The state of a view group for the dashboard (API 18 and up).
 */
final class ViewGroupUtils {
    private ViewGroupUtils() {
    }

    static Object describe(ViewGroup group) {
        JSONObject json = new JSONObject();
        json.put("clipChildren", group.getClipChildren());
        return json;
    }
}
