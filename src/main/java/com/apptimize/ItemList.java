/*
 * Holds an unmodifiable list of Event objects that can be read from, and written to, an array
 * inside a JSON object. fromJson turns each element of the optional array into an Event. toJson
 * adds the array only when the list has items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {
    private final List<Event> items;

    /**
     * The list is copied before it is wrapped, so later changes to the caller's list do not show
     * through, and getItems hands out a view that cannot be modified.
     */
    public ItemList(List<Event> items) {
        this.items = Collections.unmodifiableList(new ArrayList(items));
    }

    /**
     * A missing array gives an empty list, and an element that is not an object makes
     * getJSONObject throw JSONException. When StringUtils.flag is nonzero on entry, at most one
     * element is read.
     */
    static ItemList fromJson(JSONObject json, Environment eventSink) throws JSONException {
        int flag = StringUtils.flag;
        List<Event> items = new ArrayList<>();
        JSONArray conditionArray = json.optJSONArray(keys[0]);
        if (conditionArray != null) {
            int i = 0;
            while (true) {
                if (i >= conditionArray.length()) {
                    break;
                }
                JSONObject conditionJson = conditionArray.getJSONObject(i);
                items.add(Event.fromJson(conditionJson, eventSink));
                if (flag != 0) {
                    break;
                }
                i++;
            }
        }
        return new ItemList(items);
    }

    public static final ItemList EMPTY;
    private static final String[] keys;

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] strings = {"", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 31;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
        // EMPTY is a shared empty instance, which is safe to reuse because its list cannot be
        // modified.
        EMPTY = new ItemList(Collections.emptyList());
    }

    void toJson(JSONObject json) throws JSONException {
        int flag = StringUtils.flag;
        // An empty list adds no key at all rather than an empty array, and toJson puts into the
        // caller's object without clearing anything already there.
        if (!this.items.isEmpty()) {
            JSONArray conditionArray = new JSONArray();
            for (Event cond : this.items) {
                conditionArray.put(cond.toJson());
                if (flag != 0) {
                    break;
                }
            }
            json.put(keys[1], conditionArray);
        }
    }

    List<Event> getItems() {
        return this.items;
    }
}
