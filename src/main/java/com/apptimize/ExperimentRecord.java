/*
 * Holds one experiment variant parsed from metadata JSON and keeps the source object for writing
 * it out again. fromJson builds it, pulling conditions and children through ServerResponse.
 * Visitors and JSON output read its conditions and child values, and toJson hands back a copy of
 * the stored JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One variant of one experiment; its children are the values the variant sets.
 */
public class ExperimentRecord implements Node, JsonSource {
    private final JSONObject json;
    private final Long id;
    private final String experimentName;
    private final Long variantId;
    private final String variantName;
    private final Long startTime;
    private final List<Event> anyConditions;
    private final List<Event> allConditions;
    private final List<Node> children;

    ExperimentRecord(JSONObject json, Long id, String experimentName, Long variantId, String variantName, Long startTime,
                     List<Event> anyConditions, List<Event> allConditions, List<Node> children) {
        this.json = json;
        this.id = id;
        this.experimentName = experimentName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.startTime = startTime;
        // Missing any-conditions become an empty list, so callers need no null check.
        // All-conditions stay null, which getAllConditions returns as is and getAssignmentsJson
        // treats as empty.
        this.anyConditions = anyConditions == null ? Collections.<Event>emptyList() : anyConditions;
        this.allConditions = allConditions;
        // The children list is wrapped read-only, so callers of getChildren cannot change it; a
        // null list throws NullPointerException here.
        this.children = Collections.unmodifiableList(children);
    }

    static ExperimentRecord fromJson(JSONObject json, Environment config) {
        // id must be present, or getLong throws JSONException. A missing name comes back from
        // optString as an empty string, while a missing variantId or startTime becomes null.
        return new ExperimentRecord(json,
                json.getLong("id"),
                json.optString("experimentName"),
                json.has("variantId") ? json.getLong("variantId") : null,
                json.optString("variantName"),
                json.has("startTime") ? json.getLong("startTime") : null,
                ServerResponse.parseConditions(json, "anyConditions", config),
                ServerResponse.parseConditions(json, "allConditions", config),
                ServerResponse.parseChildren(json, config));
    }

    JSONObject toJson() {
        // Round-trips through a string, so the caller gets an independent copy and cannot alter
        // the stored JSON.
        return new JSONObject(json.toString());
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public Long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public Long getStartTime() {
        return startTime;
    }

    @Override
    public List<Event> getAnyConditions() {
        return anyConditions;
    }

    @Override
    public List<Event> getAllConditions() {
        return allConditions;
    }

    @Override
    public JSONArray getVariantsJson(ClientInfo client) {
        return Event.toJsonArrayFor(anyConditions, client);
    }

    @Override
    public JSONArray getAssignmentsJson(ClientInfo client) {
        // All-conditions may be null (see the constructor), so null is replaced by an empty list
        // before conversion.
        return Event.toJsonArrayFor(allConditions == null ? Collections.<Event>emptyList() : allConditions, client);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }
}
