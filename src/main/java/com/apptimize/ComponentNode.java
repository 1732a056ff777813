/*
 * Tree node holding a fixed list of child nodes; accept double-dispatches to the visitor's
 * ComponentNode overload and returns its answer.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A node that groups other nodes.
 */
public class ComponentNode implements Node {
    private final List<Node> children;

    ComponentNode(List<Node> children) {
        this.children = Collections.unmodifiableList(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }
}
