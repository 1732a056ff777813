/*
 * Declares the operations of a graph node: expose a ViewState, serialize to JSON, propagate and
 * collect over node sets, bind to an owner by index, bind methods to properties, and follow resume
 * and pause.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface GraphNode {
    ViewState getState();

    JSONObject toJson();

    void propagate(boolean enabled, Set<GraphNode> set);

    List<Item> getDescriptors();

    void collectNodes(Set<GraphNode> set);

    void refreshChildren();

    void bind(GraphNode owner, Integer index);

    void freeze();

    void reload();

    void relink();

    void bindMethod(ViewProperty property, Method method);

    void onResume();

    void onPause();
}
