/*
 * Loads the event history from history.json once, at construction. Each added event is then
 * appended in memory and the whole file is rewritten, and reads get a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events logged so far, for targeting on the event history. They are kept in a file of the app.
 */
public class HistoryStore {
    private final List<Map<String, Object>> history = new ArrayList<>();
    private final JsonFile file;

    public HistoryStore(EventQueue queue, Environment environment) {
        this.file = new JsonFile(environment, "history.json");
        JSONObject saved = this.file.read();
        // A null read starts an empty history. A saved object without a history array makes
        // getJSONArray throw JSONException.
        JSONArray events = saved != null ? saved.getJSONArray("history") : new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            this.history.add(JsonUtils.toStringMap(events.getJSONObject(i)));
        }
    }

    public synchronized void add(JSONObject event) {
        this.history.add(JsonUtils.toStringMap(event));
        // The entire list is written on every add, so the cost of each write grows with the
        // history.
        this.file.write(new JSONObject().put("history", new JSONArray(this.history)));
    }

    public synchronized List<Map<String, Object>> getHistory() {
        // A shallow copy: the list is new, but the event maps are shared with the store.
        return new ArrayList<>(this.history);
    }
}
