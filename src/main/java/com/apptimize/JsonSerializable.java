/*
 * A contract for types that can describe themselves as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Something that writes itself as JSON.
 */
public interface JsonSerializable {
    JSONObject toJson();
}
