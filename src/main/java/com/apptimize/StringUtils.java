/*
 * Base of the tree's leaf nodes: it accepts a visitor on itself and reports no children. Its
 * static helpers build keys, quote them for logs and choose the value class for a node's kind.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value node of the metadata tree (a variable value, a code-block variant, a visual change set), and the
 * helpers that build and print value keys.
 */
public abstract class StringUtils implements Node {
    static int flag;

    /** The key of a value: its type, nested type (if any) and name. */
    public static String join(String type, String nestedType, String name) {
        StringBuilder key = new StringBuilder();
        // A null type contributes nothing before the colon, so join(null, null, "x") is ":x",
        // join("list", "int", "ids") is "list:int:ids" and join("int", null, "n") is "int:n".
        key.append(type == null ? "" : type).append(':');
        if (nestedType != null) {
            key.append(nestedType).append(':');
        }
        return key.append(name).toString();
    }

    /** A key as it is shown in log lines. */
    public static String formatKey(String key) {
        return quote(key);
    }

    public static String quote(String s) {
        // A null argument prints as null inside the quotes.
        return "\"" + s + "\"";
    }

    /** Reads a value node, by its kind. */
    public static StringUtils fromJson(JSONObject json, Environment config) {
        String kind = json.optString("kind");
        switch (kind) {
            case "test":
                return TestValue.fromJson(json);
            case "variable":
                return StringValue.fromJson(json);
            case "batch":
                // A batch node must hold a batch object; otherwise getJSONObject throws
                // JSONException.
                return new SerializableValue(Batch.fromJson(json.getJSONObject("batch")));
            default:
                throw new JSONException("unknown node kind " + quote(kind));
        }
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor is handed this leaf, and its result is returned as is.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
