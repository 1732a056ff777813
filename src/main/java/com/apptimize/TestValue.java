/*
 * A code-block test's chosen variant as a leaf value. It is keyed like StringValue and read from
 * and written to the same JSON fields.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The variant of a code-block test: the name of the method to run.
 */
public class TestValue extends StoredValue {
    private final String testName;
    private final String variantName;
    private final String nestedType;

    public TestValue(String testName, String variantName, boolean useFallback, String type, String nestedType) {
        // Parameter order is test name, variant, fallback flag, then type and nested type. type
        // and nestedType are both Strings, so swapping them still compiles.
        super(StringUtils.join(type, nestedType, testName), type, useFallback);
        this.testName = testName;
        this.variantName = variantName;
        this.nestedType = nestedType;
    }

    static TestValue fromJson(JSONObject json) {
        // Both name and variant are required and throw JSONException when absent; nestedType stays
        // null unless the field is present.
        return new TestValue(json.getString("name"), json.getString("variant"), json.optBoolean("useFallback"),
                json.optString("type"), json.has("nestedType") ? json.getString("nestedType") : null);
    }

    public String getVariantName() {
        return variantName;
    }

    @Override
    public Object getValue() {
        // The value is the variant name, the same string that getVariantName returns.
        return variantName;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("kind", "test");
        json.put("name", testName);
        json.put("variant", variantName);
        json.put("useFallback", useFallback());
        json.put("type", getType());
        if (nestedType != null) {
            json.put("nestedType", nestedType);
        }
        return json;
    }
}
