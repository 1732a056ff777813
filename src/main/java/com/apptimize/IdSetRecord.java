/*
 * Builds an immutable record from a builder by copying a version number and the builder's ids into
 * a new set. writeFields writes the version and the ids, as a JSON array, and the record reports
 * type id 6.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record holding a version number and an unmodifiable set of ids.
 */
class IdSetRecord extends BaseEntry {

    private final int version;
    private final Set<Long> ids;

    private static final String typeName = "".intern();

    public static IdSetRecordBuilder<?> createBuilder() {
        return new DefaultIdSetRecordBuilder(null);
    }

    protected IdSetRecord(IdSetRecordBuilder<?> object) {
        super(object);
        version = IdSetRecordBuilder.versionOf(object);
        // Copying into a HashSet drops duplicate ids and detaches the record from the builder; the
        // order of ids in the JSON array is not fixed.
        ids = Collections.unmodifiableSet(new HashSet<Long>(IdSetRecordBuilder.idsOf(object)));
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("", version);
        jsonObject.put("", new JSONArray(ids));
    }

    @Override
    protected String getTypeName() { return typeName; }

    @Override
    protected int getTypeId() { return 6; }

}
