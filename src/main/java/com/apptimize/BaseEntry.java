/*
 * Base of immutable event records. The constructor copies the common fields from an EntryBuilder,
 * and subclasses supply the type name, a numeric type id and their own fields. toJson builds the
 * full form as header, then fields, then extras (the context). toCompactJson builds the header
 * plus the compact fields and has no context. The static readers pull the sequence, time and
 * context back out of a stored full-form object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event record: made once by its builder and never changed, it writes itself to JSON. Every record carries its
 * sequence number, its times and the attribute context it was logged in; each kind adds its own fields.
 */
abstract class BaseEntry {
    /** Opaque guard; always 0. */
    static int guard;

    final long sequence;
    final long timestamp;
    final long clientTime;
    final long elapsed;
    final long bootOffset;
    private final Map<String, Object> context;

    protected BaseEntry(EntryBuilder<?, ?> builder) {
        this.sequence = builder.sequence;
        this.timestamp = builder.timestamp;
        this.clientTime = builder.clientTime;
        this.elapsed = builder.elapsed;
        this.bootOffset = builder.bootOffset;
        // The context is copied and wrapped read-only, so later changes to the builder's map do
        // not reach the record; a null context becomes an empty map.
        this.context = builder.context == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(builder.context));
    }

    protected abstract void writeFields(JSONObject json) throws JSONException;

    protected abstract String getTypeName();

    protected abstract int getTypeId();

    /** The fields of the short form (the event history); all fields unless a kind says otherwise. */
    protected void writeCompactFields(JSONObject json) throws JSONException {
        writeFields(json);
    }

    /** What the full form adds after the fields: the attribute context. */
    protected void writeExtras(JSONObject json) throws JSONException {
        // Writes the context map as a nested object, which is an empty object when there is no
        // context.
        json.put("context", new JSONObject(context));
    }

    Map<String, Object> getContext() {
        return context;
    }

    /** The full form, as stored and uploaded. */
    JSONObject toJson() throws JSONException {
        // The header is written first, and subclass fields are written after it, so a field with
        // the same key as a header entry replaces that entry.
        JSONObject json = writeHeader();
        writeFields(json);
        writeExtras(json);
        return json;
    }

    /** The short form, for the event history. */
    JSONObject toCompactJson() throws JSONException {
        JSONObject json = writeHeader();
        writeCompactFields(json);
        return json;
    }

    private JSONObject writeHeader() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getTypeName());
        json.put("sequence", sequence);
        json.put("time", timestamp);
        json.put("clientTime", clientTime);
        json.put("elapsed", elapsed);
        json.put("bootOffset", bootOffset);
        return json;
    }

    static long sequenceOf(JSONObject json) throws JSONException {
        // getLong throws JSONException when the key is absent or not numeric.
        return json.getLong("sequence");
    }

    static long timestampOf(JSONObject json) throws JSONException {
        return json.getLong("time");
    }

    static Map<String, Object> contextOf(JSONObject json) throws JSONException {
        // A record without a context key yields an empty mutable map rather than an error.
        JSONObject context = json.optJSONObject("context");
        return context == null ? new HashMap<String, Object>() : JsonUtils.toStringMap(context);
    }
}
