/*
 * Pairs a variant record with the epoch-millisecond time the install first got it, and converts
 * the pair to and from JSON under the keys definition and since. New results are stamped with the
 * current system time, while a repeat result keeps its predecessor's time.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The participation result of one variant record: the record and when the install first got it.
 */
public class Experiment {
    final ExperimentRecord definition;
    private final long since;

    Experiment(ExperimentRecord definition, long since) {
        this.definition = definition;
        this.since = since;
    }

    static Experiment create(ExperimentRecord record) {
        return new Experiment(record, System.currentTimeMillis());
    }

    /** The result for the record, keeping the time of the earlier result. */
    static Experiment create(ExperimentRecord record, Experiment previous) {
        return new Experiment(record, previous.since);
    }

    /**
     * Missing keys make the org.json getters throw JSONException.
     */
    public static Experiment fromJson(JSONObject json, Environment config) {
        return new Experiment(ExperimentRecord.fromJson(json.getJSONObject("definition"), config), json.getLong("since"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("definition", definition.toJson());
        json.put("since", since);
        return json;
    }
}
