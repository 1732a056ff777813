/*
 * A log record that holds enrolled experiment ids and their attributes; EnrolledIdsEntryBuilder
 * builds it and writeFields serialises both into the record's JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of the experiment ids this install is enrolled in, with the attributes they were chosen by; logged when
 * the attributes or the enrolment change.
 */
class EnrolledIdsEntry extends BaseEntry {
    private final Set<Long> ids;
    private final Map<String, Object> attributes;

    public static EnrolledIdsEntryBuilder builder() {
        return new EnrolledIdsEntryBuilder();
    }

    protected EnrolledIdsEntry(EnrolledIdsEntryBuilder builder) {
        // The builder's collections are copied into unmodifiable ones, so later changes to the
        // builder's set or map never reach the record; a null set or map throws
        // NullPointerException from the copy constructor.
        super(builder);
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(builder.ids));
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(builder.attributes));
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("ids", new JSONArray(ids));
        json.put("attributes", new JSONObject(attributes));
    }

    @Override
    protected String getTypeName() {
        return "enrolledIds";
    }

    @Override
    protected int getTypeId() {
        return 8;
    }
}
