/*
 * Event record for a backwards clock jump, carrying the expected time and the observed time. It is
 * built through ClockResetEntryBuilder, writes type name clockReset with type id 7, and uses the
 * full field set for both JSON forms.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record that the wall clock went backwards: the time the log expected next and the time the clock gave.
 */
class ClockResetEntry extends BaseEntry {
    private final long previousTime;
    private final long newTime;

    public static ClockResetEntryBuilder builder() {
        return new ClockResetEntryBuilder();
    }

    protected ClockResetEntry(ClockResetEntryBuilder builder) {
        super(builder);
        this.previousTime = builder.previousTime;
        this.newTime = builder.newTime;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("previousTime", previousTime);
        json.put("newTime", newTime);
    }

    @Override
    protected String getTypeName() {
        return "clockReset";
    }

    @Override
    protected int getTypeId() {
        return 7;
    }
}
