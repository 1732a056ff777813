/*
 * Serializes a ViewStateRecord as a JSON object whose three entries, the source's value, the label
 * and the details, are all written in the constructor under keys from a table decoded once when
 * the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ViewStateJson extends JSONObject {
    /**
     * Keeps the record that the constructor read its entries from.
     */
    final ViewStateRecord outer;

    ViewStateJson(ViewStateRecord outer) throws JSONException {
        this.outer = outer;
        put(keys[1], this.outer.source.getValue());
        put(keys[0], this.outer.label);
        put(keys[2], this.outer.details);
    }

    private static final String[] keys;

    static {
        String[] encoded = { "", "", "" };
        keys = new String[encoded.length];
        for (int ix = 0; ix < encoded.length; ix++) {
            keys[ix] = decode(encoded[ix]);
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String value) {
        // Uses its own five masks, so its table and ViewNode's cannot be decoded with each other's
        // routine.
        char[] chars = value.toCharArray();
        int ix = 0;
        while (ix < chars.length) {
            int mask;
            switch (ix % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 62;
                    break;
            }
            chars[ix] = (char) (chars[ix] ^ mask);
            ix++;
        }
        return new String(chars).intern();
    }
}
