/*
 * A BaseEntry with no fields of its own: its builder supplies only the base part, writeFields adds
 * nothing, and it reports type id 4.
 */
package com.apptimize;

import org.json.JSONObject;

class SimpleRecord extends BaseEntry {


    private static final String typeName = "".intern();

    public static SimpleRecordBuilder<?> createBuilder() {
        return new DefaultSimpleRecordBuilder();
    }

    protected SimpleRecord(SimpleRecordBuilder<?> object) {
        super(object);
    }

    @Override
    protected void writeFields(JSONObject jsonObject) {

    }

    @Override
    protected String getTypeName() { return typeName; }

    @Override
    protected int getTypeId() { return 4; }

}
