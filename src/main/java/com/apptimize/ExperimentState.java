/*
 * Immutable snapshot of the stored experiment state: the app key, id, session key, a timestamp,
 * the metadata group and the forced variant ids. fromJson and toJson convert it to and from JSON
 * for storage. withActiveIds and withTimer return changed copies instead of editing this one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored experiment state: the metadata in force, what it was fetched for, and the forced variants.
 */
public class ExperimentState {
    private final String appKey;
    private final String id;
    private final String sessionKey;
    private final long time;
    private final ExperimentGroup group;
    private final Set<Long> activeIds;

    ExperimentState(String appKey, String id, String sessionKey, long time, ExperimentGroup group, Set<Long> activeIds) {
        this.appKey = appKey;
        this.id = id;
        this.sessionKey = sessionKey;
        this.time = time;
        this.group = group;
        // The ids are copied and wrapped read-only, so later changes to the caller's set do not
        // reach this state.
        this.activeIds = Collections.unmodifiableSet(new HashSet<>(activeIds));
    }

    public static ExperimentState fromJson(JSONObject json, Environment config) {
        Set<Long> ids = new HashSet<>();
        // activeIds and group are required keys, and getJSONArray and getJSONObject throw
        // JSONException when they are absent. The string keys default to null and time defaults to
        // 0.
        JSONArray array = json.getJSONArray("activeIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return new ExperimentState(json.optString("appKey", null), json.optString("id", null),
                json.optString("sessionKey", null), json.optLong("time"),
                ServerResponse.fromJson(json.getJSONObject("group"), config), ids);
    }

    /** The state as JSON. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        json.put("id", id);
        json.put("sessionKey", sessionKey);
        json.put("time", time);
        // The cast requires the group to be a ServerResponse, as fromJson produces it; any other
        // ExperimentGroup subclass makes this throw ClassCastException.
        json.put("group", ((ServerResponse) group).toJson());
        JSONArray ids = new JSONArray();
        for (Long activeId : activeIds) {
            ids.put(activeId.longValue());
        }
        json.put("activeIds", ids);
        return json;
    }

    public ExperimentGroup getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /** The forced variant ids, as a set the caller may change. */
    public Set<Long> getActiveIds() {
        // Returns a fresh HashSet on each call, so callers who edit it leave this state untouched;
        // withActiveIds stores changes.
        return new HashSet<>(activeIds);
    }

    public ExperimentState withActiveIds(Set<Long> ids) {
        return new ExperimentState(appKey, id, sessionKey, time, group, ids);
    }

    public ExperimentState withTimer(long time) {
        return new ExperimentState(appKey, id, sessionKey, time, group, activeIds);
    }
}
