/*
 * Entry type that holds one int taken from its builder. It writes the int as a single JSON field
 * in full output, writes nothing in compact output, and reports type id 12.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntEntry extends BaseEntry {

    private final static String typeName;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        int length = chars.length;
        // XOR-decode with a five-value key; a one-character string is decoded before the bounds check
        boolean decodeNext;
        if (length == 1)
            decodeNext = true;
        else
            decodeNext = false;
        // On each turn the loop either checks the bound, or XORs the character at index with the
        // value chosen by index % 5 and then advances.
        while (true) {
            if (decodeNext) {
                chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 87 : (index % 5 == 1 ? 110 : (index % 5 == 2 ? 79 : (index % 5 == 3 ? 90 : 122)))));
                index += 1;
                decodeNext = false;
            } else {
                if (length <= index) {
                    break;
                }
                decodeNext = true;
            }
        }
        typeName = new String(chars).intern();
    }

    private int value;

    public static IntEntryBuilder<?> builder() {
        return new DefaultIntEntryBuilder(null);
    }

    protected IntEntry(IntEntryBuilder<?> csrcEntryBuilder) {
        super(csrcEntryBuilder);
        // The int is copied out of the builder at construction, so later changes to the builder do
        // not affect this entry.
        this.value = IntEntryBuilder.valueOf(csrcEntryBuilder);
    }


    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", value);
    }

    /**
     * Left empty so that compact output omits the value.
     */
    @Override
    protected void writeCompactFields(JSONObject json) {
    }

    @Override
    protected String getTypeName() {
        return typeName;
    }


    @Override
    protected int getTypeId() {
        return 12;
    }
}
