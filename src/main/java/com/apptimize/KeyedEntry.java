/*
 * Entry type for a named event that keeps a name, an EventType and an attribute map taken from its
 * builder. Full output writes all three, compact output leaves out the attributes, and the type id
 * is 1.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedEntry extends BaseEntry {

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
        while (true) {
            if (decodeNext) {
                chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 80 : (index % 5 == 1 ? 49 : (index % 5 == 2 ? 115 : (index % 5 == 3 ? 120 : 100)))));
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

    private final String name;
    private final EventType eventType;
    /**
     * Read-only snapshot of the builder's attributes, fixed at construction.
     */
    private final Map<String, Object> attributes;

    public static KeyedEntryBuilder<?> builder() {
        return new DefaultKeyedEntryBuilder(null);
    }

    protected KeyedEntry(KeyedEntryBuilder<?> csrcEntryBuilder) {
        super(csrcEntryBuilder);
        this.name = KeyedEntryBuilder.nameOf(csrcEntryBuilder);
        this.eventType = KeyedEntryBuilder.eventTypeOf(csrcEntryBuilder);
        // The HashMap copy detaches the map from the builder, and unmodifiableMap blocks writes
        // through this field. The attribute values themselves are not copied.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(KeyedEntryBuilder.attributesOf(csrcEntryBuilder)));
    }


    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", name);
        // eventType must be non-null here, or getKey throws a NullPointerException.
        json.put("", eventType.getKey());
        // The attributes are wrapped in a new JSONObject, so they appear as one nested object
        // rather than as top-level fields.
        json.put("", new JSONObject(attributes));
    }

    @Override
    protected void writeCompactFields(JSONObject json) throws JSONException {
        json.put("", name);
        json.put("", eventType.getKey());
    }

    @Override
    protected String getTypeName() {
        return typeName;
    }


    @Override
    protected int getTypeId() {
        return 1;
    }
}
