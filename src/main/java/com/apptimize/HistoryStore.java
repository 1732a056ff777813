package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The events logged so far, for targeting on the event history.
 */
public class HistoryStore {
    private final List<Map<String, Object>> history = new ArrayList<>();

    public HistoryStore(EventQueue queue, AppConfig2 environment) {
    }

    public synchronized void add(JSONObject event) {
        this.history.add(JsonUtils.toStringMap(event));
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return new ArrayList<>(this.history);
    }
}
