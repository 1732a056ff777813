/*
 * Parses a node that holds index ranges plus child nodes, and exposes the ranges as a read-only
 * list. Children are parsed through ServerResponse.parseChildren with the same environment.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selects its subtree for the buckets that fall in one of its ranges.
 */
public class RangeNode extends ComponentNode {
    private final Ranges ranges;

    RangeNode(List<IndexRange> ranges, List<Node> children) {
        super(children);
        this.ranges = new Ranges(ranges);
    }

    static RangeNode fromJson(JSONObject json, Environment config) {
        List<IndexRange> ranges = new ArrayList<>();
        JSONArray array = json.getJSONArray("ranges");
        // Each range is a two-element array read as IndexRange(first, second); for example
        // [[0,50],[75,100]] gives two ranges. A missing "ranges" key or a non-integer bound throws
        // JSONException.
        for (int i = 0; i < array.length(); i++) {
            JSONArray range = array.getJSONArray(i);
            ranges.add(new IndexRange(range.getInt(0), range.getInt(1)));
        }
        return new RangeNode(ranges, ServerResponse.parseChildren(json, config));
    }

    public Ranges getRangeList() {
        return ranges;
    }

    static class Ranges {
        private final List<IndexRange> ranges;

        Ranges(List<IndexRange> ranges) {
            // A read-only view of the list passed in, so callers of getRanges cannot add or remove
            // ranges.
            this.ranges = Collections.unmodifiableList(ranges);
        }

        List<IndexRange> getRanges() {
            return ranges;
        }
    }
}
