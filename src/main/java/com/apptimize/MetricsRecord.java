/*
 * Builds a record from a builder by copying a start time, an end time and a duration, and writes
 * those three numbers through writeFields under type id 11.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class MetricsRecord extends BaseEntry {

    private long startTime;
    private long endTime;
    private long durationMs;

    private static final String typeName = "".intern();

    public static MetricsRecordBuilder<?> createBuilder() {
        return new DefaultMetricsRecordBuilder(null);
    }

    protected MetricsRecord(MetricsRecordBuilder<?> object) {
        super(object);
        startTime = MetricsRecordBuilder.startTimeOf(object);
        endTime = MetricsRecordBuilder.endTimeOf(object);
        durationMs = MetricsRecordBuilder.durationOf(object);
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        jsonObject.put("", startTime);
        jsonObject.put("", endTime);
        jsonObject.put("", durationMs);
    }

    /**
     * Left empty, so this class contributes no extra fields.
     */
    @Override
    protected void writeExtras(JSONObject jsonObject) {

    }

    @Override
    protected String getTypeName() { return typeName; }

    @Override
    protected int getTypeId() { return 11; }

}
