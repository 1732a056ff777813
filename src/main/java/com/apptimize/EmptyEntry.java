/*
 * Defines an entry type that carries no fields of its own. It writes nothing extra to JSON,
 * reports a fixed type name and type id 5, and leaves all shared state to BaseEntry.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyEntry extends BaseEntry {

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
        // The flag alternates, so each pass of the loop either tests the bound or XORs one
        // character and advances, never both in the same pass.
        while (true) {
            if (decodeNext) {
                chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 51 : (index % 5 == 1 ? 49 : (index % 5 == 2 ? 4 : (index % 5 == 3 ? 82 : 26)))));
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


    /**
     * Returns a new builder on every call, because entries are only built through a builder and
     * the protected constructor.
     */
    public static EmptyEntryBuilder<?> builder() {
        return new DefaultEmptyEntryBuilder();
    }

    protected EmptyEntry(EmptyEntryBuilder<?> csrcEntryBuilder) {
        super(csrcEntryBuilder);
    }


    @Override
    protected void writeFields(JSONObject json) {
    }


    @Override
    protected String getTypeName() {
        return typeName;
    }


    @Override
    protected int getTypeId() {
        return 5;
    }
}
