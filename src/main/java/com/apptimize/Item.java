/*
 * Holds one step of a screen path and converts it to and from JSON. Missing optional parts stay
 * null and are left out when writing, so reading the result back gives the same absences. The list
 * methods map a whole path in order, one object per step.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of a screen path: the kind of step, the class it matches, the parent class and the position.
 */
public class Item {
    private final String kind;
    private final String className;
    private final String parentName;
    private final Integer position;

    public Item(String kind, String className, String parentName, Integer position) {
        this.kind = kind;
        this.className = className;
        this.parentName = parentName;
        this.position = position;
    }

    public String getKind() {
        return kind;
    }

    public String getClassName() {
        return className;
    }

    public String getParentName() {
        return parentName;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * optString with a null fallback gives null for a missing "class" or "parent", and "position"
     * is read only when present, so it stays null otherwise; getInt throws if "position" is not a
     * number.
     */
    static Item fromJson(JSONObject json) {
        return new Item(json.optString("kind"), json.optString("class", null), json.optString("parent", null),
                json.has("position") ? json.getInt("position") : null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Kind is always written, while the other three keys are written only when set, which
        // mirrors fromJson.
        json.put("kind", kind);
        if (className != null) {
            json.put("class", className);
        }
        if (parentName != null) {
            json.put("parent", parentName);
        }
        if (position != null) {
            json.put("position", position.intValue());
        }
        return json;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and an element that is not an
     * object makes getJSONObject throw.
     */
    public static List<Item> listFromJson(JSONArray array) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    public static JSONArray toJson(List<Item> items) {
        JSONArray array = new JSONArray();
        for (Item item : items) {
            array.put(item.toJson());
        }
        return array;
    }
}
