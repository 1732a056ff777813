/*
 * Entry type that holds a list of Item objects from its builder and serializes them through
 * Item.toJson under one JSON field. It reports type id 14.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ItemListEntry extends BaseEntry {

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
        // With length 3 the turns run check 0, decode 0, check 1, decode 1, check 2, decode 2,
        // then check 3 and stop, so each character is XORed exactly once.
        while (true) {
            if (decodeNext) {
                chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 95 : (index % 5 == 1 ? 15 : (index % 5 == 2 ? 3 : (index % 5 == 3 ? 80 : 41)))));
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

    private List<Item> items;


    public static ItemListEntryBuilder<?> builder() {
        return new DefaultItemListEntryBuilder(null);
    }

    protected ItemListEntry(ItemListEntryBuilder<?> csrcEntryBuilder) {
        super(csrcEntryBuilder);
        // Copies the builder's items into a new ArrayList, so adding or removing items in the
        // builder's list later leaves this entry's list unchanged. The Item objects themselves are
        // shared, not copied.
        this.items = new ArrayList<Item>(ItemListEntryBuilder.itemsOf(csrcEntryBuilder));
    }


    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", Item.toJson(items));
    }


    @Override
    protected String getTypeName() {
        return typeName;
    }


    @Override
    protected int getTypeId() {
        return 14;
    }
}
