/*
 * An immutable triple of the source change, a label and a details object; toJson wraps this record
 * in a new ViewStateJson on every call.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change applied to a view, for the dashboard: the change, the property it set and details.
 */
class ViewStateRecord {
    final KeyedChange source;
    final String label;
    final JSONObject details;

    ViewStateRecord(KeyedChange source, String label, JSONObject details) {
        this.source = source;
        this.label = label;
        this.details = details;
    }

    JSONObject toJson() throws JSONException {
        return new ViewStateJson(this);
    }
}
