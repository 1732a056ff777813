/*
 * Builds an immutable record from a builder. The base part comes from BaseEntry's constructor, and
 * a name and a snapshot of the attribute map are taken from the builder. writeFields adds the name
 * and the attributes, as a nested JSON object, to the output, and the record reports type id 2.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributesRecord extends BaseEntry {

    private final String name;
    private final Map<String, Object> attributes;

    private static final String typeName = "".intern();

    public static AttributesRecordBuilder<?> createBuilder() {
        return new DefaultAttributesRecordBuilder(null);
    }

    protected AttributesRecord(AttributesRecordBuilder<?> object) {
        super(object);
        name = AttributesRecordBuilder.nameOf(object);
        // The builder's map is copied into a new HashMap before wrapping, so later changes to the
        // builder do not reach this record.
        attributes = Collections.unmodifiableMap(new HashMap<String, Object>(AttributesRecordBuilder.attributesOf(object)));
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("", name);
        jsonObject.put("", new JSONObject(attributes));
    }

    @Override
    protected String getTypeName() {
        return typeName;
    }

    @Override
    protected int getTypeId() {
        return 2;
    }
}
