/*
 * A leaf node that wraps a ConfigState parsed from the JSON "values" object; it accepts a visitor
 * by calling the visitor's ValueNode overload, and it reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A node that carries SDK configuration, applied when the node is selected.
 */
public class ValueNode implements Node {
    private final ConfigState config;

    ValueNode(ConfigState config) {
        this.config = config;
    }

    static ValueNode fromJson(JSONObject json) {
        JSONObject values = json.optJSONObject("values");
        // When "values" is missing or is not an object, optJSONObject gives null and the node gets
        // ConfigState.EMPTY instead of failing.
        return new ValueNode(values == null ? ConfigState.EMPTY : ConfigState.fromJson(values));
    }

    public ConfigState getConfig() {
        return config;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's boolean is passed back unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
