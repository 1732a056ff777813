/*
 * Entry type that holds one long from its builder, writes it as a single JSON field, and reports
 * type id 3.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class LongEntry extends BaseEntry {

    /**
     * Unlike the other entry types shown, this type name is assigned directly, with no decoding
     * step.
     */
    private final static String typeName = "";

    private final long value;

    public static LongEntryBuilder<?> builder() {
        return new DefaultLongEntryBuilder(null);
    }

    protected LongEntry(LongEntryBuilder<?> csrcEntryBuilder) {
        super(csrcEntryBuilder);
        this.value = LongEntryBuilder.valueOf(csrcEntryBuilder);
    }


    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", value);
    }


    @Override
    protected String getTypeName() {
        return typeName;
    }


    @Override
    protected int getTypeId() {
        return 3;
    }
}
