/*
 * Value type for a visual change set: a list of names, a list of items forming the screen path,
 * and a list of keyed changes. fromJson and parse read the dashboard's JSON form, and toJson
 * writes the same keys back. The static helpers turn a list of sets into JSON objects or gather
 * every change across the sets. names and items are copied into read-only lists at construction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A visual change set: what it belongs to, the screen path it applies to and its changes.
 */
public class Batch implements JsonSerializable {
    private final List<NameValue> names;
    private final List<Item> items;
    private final List<ConfigChange> changes;

    public Batch(List<NameValue> names, List<Item> items) {
        // The public constructor starts a set with no changes.
        this(names, items, Collections.<ConfigChange>emptyList());
    }

    Batch(List<NameValue> names, List<Item> items, List<ConfigChange> changes) {
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.changes = changes;
    }

    public List<NameValue> getNames() {
        return names;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<ConfigChange> getChanges() {
        return changes;
    }

    static Batch fromJson(JSONObject json) {
        List<NameValue> names = new ArrayList<>();
        // names, items and changes are all optional, and a missing array gives an empty list.
        JSONArray nameArray = json.optJSONArray("names");
        if (nameArray != null) {
            for (int i = 0; i < nameArray.length(); i++) {
                names.add(NameValue.fromJson(nameArray.getJSONObject(i)));
            }
        }
        JSONArray itemArray = json.optJSONArray("items");
        List<ConfigChange> changes = new ArrayList<>();
        JSONArray changeArray = json.optJSONArray("changes");
        if (changeArray != null) {
            for (int i = 0; i < changeArray.length(); i++) {
                JSONObject change = changeArray.getJSONObject(i);
                // Each change needs path, key and value; getJSONArray, getString and get throw
                // JSONException when one is missing, which aborts the whole parse.
                changes.add(new KeyedChange(Item.listFromJson(change.getJSONArray("path")), change.getString("key"),
                        change.get("value")));
            }
        }
        return new Batch(names, itemArray == null ? new ArrayList<Item>() : Item.listFromJson(itemArray), changes);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray nameArray = new JSONArray();
        for (NameValue name : names) {
            nameArray.put(name.toJson());
        }
        json.put("names", nameArray);
        json.put("items", Item.toJson(items));
        JSONArray changeArray = new JSONArray();
        for (ConfigChange change : changes) {
            // Each change is written as an object with path, key and value, the shape fromJson
            // reads.
            KeyedChange keyed = (KeyedChange) change;
            changeArray.put(new JSONObject().put("path", Item.toJson(keyed.getPath())).put("key", keyed.getKey())
                    .put("value", keyed.getValue()));
        }
        json.put("changes", changeArray);
        return json;
    }

    public static List<Batch> parse(JSONArray array) {
        List<Batch> batches = new ArrayList<>();
        // An element that is not an object makes getJSONObject throw, so one bad entry fails the
        // whole array.
        for (int i = 0; i < array.length(); i++) {
            batches.add(fromJson(array.getJSONObject(i)));
        }
        return batches;
    }

    /** The change sets as JSON objects. */
    static List<Object> convert(List<Batch> batches) {
        // Keeps the order of the sets and makes one JSON object per set.
        List<Object> list = new ArrayList<>();
        for (Batch batch : batches) {
            list.add(batch.toJson());
        }
        return list;
    }

    /** The changes of all the change sets. */
    public static List<ConfigChange> collectChanges(List<Batch> batches) {
        // Changes are appended set by set, so they keep their order within a set and follow those
        // of earlier sets; for example, sets with [a, b] and [c] give [a, b, c].
        List<ConfigChange> changes = new ArrayList<>();
        for (Batch batch : batches) {
            changes.addAll(batch.getChanges());
        }
        return changes;
    }
}
