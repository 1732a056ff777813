package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface GraphNode {
    NodeStatus getStatus();

    JSONObject toJson();

    void update(boolean enabled, Set<GraphNode> set);

    List<Item> getChildren();

    void collect(Set<GraphNode> set);
}
