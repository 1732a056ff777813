/*
 * A double-dispatch contract: each node type gets its own visit overload, and implementations such
 * as VisitorChain decide per type whether traversal continues.
 */
package com.apptimize;

/**
 * Visits each kind of {@link Node}; a visit returns whether the walk descends into the node.
 */
public interface Visitor {
    boolean visit(ExperimentGroup node);

    boolean visit(ServerResponse node);

    boolean visit(KeyedNode node);

    boolean visit(ComponentNode node);

    boolean visit(ExperimentRecord node);

    boolean visit(StringUtils node);

    boolean visit(Payload node);

    boolean visit(ValueNode node);
}
