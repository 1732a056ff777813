/*
 * The tree node interface. The boolean that accept returns decides whether a walk goes on into
 * getChildren.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the experiment metadata tree, walked by {@link Visitor}s.
 */
public interface Node {
    /**
     * Calls the visit method of the visitor that matches this node's kind.
     * @return whether the walk goes on into this node's children
     */
    boolean accept(Visitor visitor);

    List<Node> getChildren();
}
