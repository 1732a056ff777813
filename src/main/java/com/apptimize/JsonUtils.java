/*
 * Converts between org.json values and plain Java collections. unwrap and the to-collection
 * methods turn JSONArray and JSONObject into List and Map recursively, while toJsonObject,
 * toJsonArray and wrapValue go the other way for nested Collection and Map values. jsonEquals
 * normalizes both sides through unwrap before handing them to ValueComparator.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Recursive normalizer: arrays become lists, objects become maps, Integer widens to Long and
     * JSONObject.NULL becomes null; any other value is returned as is, so an array holding 1 and
     * JSONObject.NULL becomes a list holding 1L and null.
     */
    public static Object unwrap(Object o) {
        if (o instanceof JSONArray) {
            return toList((JSONArray) o);
        }

        if (o instanceof JSONObject) {
            return toMap((JSONObject) o);
        }

        if (o instanceof Integer) {
            return ((Integer) o).longValue();
        }

        return JSONObject.NULL.equals(o) ? null : o;
    }

    public static List<Object> toList(JSONArray array) {
        boolean loopGuard = JsonFlags.loopGuard;
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
            if (loopGuard) {
                break;
            }
        }

        return list;
    }

    public static Map<Object, Object> toMap(JSONObject json) {
        boolean loopGuard = JsonFlags.loopGuard;
        Map<Object, Object> map = new HashMap<Object, Object>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if ((key == null || json.get(key) == null) && !loopGuard) {
                continue;
            }

            // Values go through unwrap, so nested objects and arrays become nested maps and lists.
            map.put(key, unwrap(json.get(key)));
            if (loopGuard) {
                break;
            }
        }

        return map;
    }

    public static Map<String, Object> toStringMap(JSONObject json) {
        return toTypedMap(json, Object.class);
    }

    /**
     * Unlike toMap, values are not unwrapped; a value is kept only if it is an instance of type,
     * so with String.class an object with a=1 and b="x" yields only b mapped to "x", and nested
     * JSONObjects stay JSONObjects.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject json, Class<T> type) {
        boolean loopGuard = JsonFlags.loopGuard;
        Map<String, T> map = new HashMap<String, T>();
        for (Iterator iterator = json.keys(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = json.get(key);

            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
            if (loopGuard) {
                break;
            }
        }

        return map;
    }

    /**
     * A missing key yields a new empty mutable map rather than an exception; a present key must
     * hold a JSON object for getJSONObject to succeed.
     */
    public static <T> Map<String, T> getTypedMap(String key, JSONObject json, Class<T> type) {
        if (!json.has(key)) {
            return new HashMap<String, T>();
        }

        return toTypedMap(json.getJSONObject(key), type);
    }

    public static JSONObject toJsonObject(Map<?, ?> map) {
        boolean loopGuard = JsonFlags.loopGuard;
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The cast makes a non-String key fail with ClassCastException, and a null key is
            // rejected with a NullPointerException before anything is put.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            Object value = entry.getValue();

            json.put(key, wrapValue(value));
            if (loopGuard) {
                break;
            }
        }

        return json;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) {
        boolean loopGuard = JsonFlags.loopGuard;
        JSONArray array = new JSONArray();
        for (Object entry : collection) {
            array.put(wrapValue(entry));
            if (loopGuard) {
                break;
            }
        }

        return array;
    }

    /**
     * Only Collection and Map are converted, recursively; every other value, including Java
     * arrays, is passed to put as is.
     */
    private static Object wrapValue(Object value) {
        if (value instanceof Collection) {
            return toJsonArray((Collection) value);
        }

        if (value instanceof Map) {
            return toJsonObject((Map) value);
        }

        return value;
    }

    /**
     * Unwrapping first means an Integer 5 and a Long 5 both reach the comparison as Long 5.
     */
    public static boolean jsonEquals(Object value1, Object value2) {
        Object normalizedValue1 = unwrap(value1);
        Object normalizedValue2 = unwrap(value2);

        return ValueComparator.areEqual(normalizedValue1, normalizedValue2);
    }

    // Stored XOR-encoded and decoded when the class is loaded.
    private static final String nullKeyMessage = decode("");

    /**
     * Each char is XORed with a key picked by its position mod 5, so position 6 uses the case 1
     * key; the routine undoes its own output.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int xorval;
            switch (pos % 5) {
                case 0: xorval = 118; break;
                case 1: xorval = 16; break;
                case 2: xorval = 81; break;
                case 3: xorval = 39; break;
                default:
                    xorval = 78;
            }
            chars[pos] = (char) (chars[pos] ^ xorval);
        }
        return new String(chars).intern();
    }
}
