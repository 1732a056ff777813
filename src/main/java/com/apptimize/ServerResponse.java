/*
 * Parses the metadata JSON into a read-only tree and answers queries over it. fromJson reads the
 * payloads, upload targets, feature-flag object, conditions and children. parseNode turns each
 * child into a node type by its kind, recursing through parseChildren for keyed and component
 * nodes and sending unknown kinds to StringUtils.fromJson. The raw JSON is kept so toJson can hand
 * out a fresh copy. The variant records are found by walking the tree with a visitor on each
 * request.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment metadata: a tree of keyed, range, record and value nodes, plus payloads, conditions and the
 * feature-flag section.
 */
public class ServerResponse extends ExperimentGroup {
    private final JSONObject json;
    private final int version;
    private final JSONObject metadata;
    private final List<Event> conditions;
    private final List<Payload> payloads;
    private final List<String> uploadTargets;
    private final List<Node> children;

    ServerResponse(JSONObject json, int version, JSONObject metadata, List<Event> conditions, List<Payload> payloads,
                   List<String> uploadTargets, List<Node> children) {
        this.json = json;
        this.version = version;
        this.metadata = metadata;
        this.conditions = conditions;
        // Payloads, targets and children are wrapped read-only; the conditions list, which may be
        // null, is kept as given.
        this.payloads = Collections.unmodifiableList(payloads);
        this.uploadTargets = Collections.unmodifiableList(uploadTargets);
        this.children = Collections.unmodifiableList(children);
    }

    public static ServerResponse fromJson(JSONObject json, Environment config) {
        List<Payload> payloads = new ArrayList<>();
        JSONArray payloadArray = json.optJSONArray("payloads");
        // A missing payloads array gives no payloads. An element that is not an object makes
        // getJSONObject throw JSONException, which ends the whole parse.
        if (payloadArray != null) {
            for (int i = 0; i < payloadArray.length(); i++) {
                payloads.add(Payload.fromJson(payloadArray.getJSONObject(i), config));
            }
        }
        List<String> targets = new ArrayList<>();
        JSONArray targetArray = json.optJSONArray("uploadTargets");
        if (targetArray != null) {
            for (int i = 0; i < targetArray.length(); i++) {
                targets.add(targetArray.getString(i));
            }
        }
        JSONObject metadata = json.optJSONObject("metadata");
        // A missing version reads as 0 and missing metadata as a new empty object, so getMetadata
        // never returns null.
        return new ServerResponse(json, json.optInt("version", 0), metadata != null ? metadata : new JSONObject(),
                parseConditions(json, "conditions", config), payloads, targets, parseChildren(json, config));
    }

    /** Parses the conditions under the key; null when the key is absent. */
    static List<Event> parseConditions(JSONObject json, String key, Environment config) {
        JSONArray array = json.optJSONArray(key);
        // Absent and empty differ here: a missing key gives null, while an empty array gives an
        // empty list.
        if (array == null) {
            return null;
        }
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            events.add(Event.fromJson(array.getJSONObject(i), config));
        }
        return events;
    }

    /** Parses the child nodes of a node of the tree. */
    static List<Node> parseChildren(JSONObject json, Environment config) {
        List<Node> nodes = new ArrayList<>();
        JSONArray array = json.optJSONArray("children");
        if (array == null) {
            // Unlike conditions, missing children give an empty list, so every parsed node gets a
            // non-null child list.
            return nodes;
        }
        for (int i = 0; i < array.length(); i++) {
            nodes.add(parseNode(array.getJSONObject(i), config));
        }
        return nodes;
    }

    private static Node parseNode(JSONObject json, Environment config) {
        String kind = json.optString("kind");
        switch (kind) {
            case "keyed":
                // A keyed node takes its seed and its bucket count, which defaults to
                // KeyedNode.BUCKETS, plus its own children parsed recursively.
                return new KeyedNode(json.optString("seed"), json.optInt("buckets", KeyedNode.BUCKETS),
                        parseChildren(json, config));
            case "range":
                return RangeNode.fromJson(json, config);
            case "record":
                return ExperimentRecord.fromJson(json, config);
            case "component":
                return new ComponentNode(parseChildren(json, config));
            case "config":
                return ValueNode.fromJson(json);
            default:
                // Any other kind, including a missing one, is tried as a value node;
                // StringUtils.fromJson throws JSONException for kinds it does not know either.
                return StringUtils.fromJson(json, config);
        }
    }

    /** The whole metadata as JSON. */
    public JSONObject toJson() {
        // Round-trips through a string, so the caller gets a separate object and cannot change the
        // stored JSON.
        return new JSONObject(json.toString());
    }

    /** The feature-flag section; empty when the metadata has none. */
    public JSONObject getMetadata() {
        return metadata;
    }

    /** Conditions for the payloads matched by device; null when there are none. */
    public List<Event> getConditions() {
        return conditions;
    }

    public List<Payload> getPayloads() {
        return payloads;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<Batch> getBatches() {
        // Builds a new list on each call, with one session per payload, in payload order.
        List<Batch> batches = new ArrayList<>();
        for (Payload payload : payloads) {
            batches.add(payload.toSession());
        }
        return batches;
    }

    @Override
    public List<String> getUploadTargets() {
        return uploadTargets;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }

    /** Every variant record of the tree. */
    public List<ExperimentRecord> getExperiments() {
        List<ExperimentRecord> records = new ArrayList<>();
        // The tree is walked again on every call; nothing is cached.
        accept(new CompositeVisitor(new VariantCollector(this, records)));
        return records;
    }

    public ExperimentRecord getExperiment(long id) {
        // A linear search. With duplicate ids the first record in walk order wins, and an unknown
        // id gives null.
        for (ExperimentRecord record : getExperiments()) {
            if (record.getId() == id) {
                return record;
            }
        }
        return null;
    }
}
