/*
 * Combines two visitors into one by sending every overload to a single helper, which lets the node
 * dispatch to each visitor in turn and ANDs their answers.
 */
package com.apptimize;

/**
 * Visits each node with two visitors; the walk goes on only when both say so.
 */
class VisitorChain implements Visitor {
    private final Visitor first;
    private final Visitor second;

    VisitorChain(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Both visitors always run, first then second, even when the first answers false; writing a &&
     * on the two accept calls would skip the second visitor. Example: first false, second true
     * gives false, but the second still saw the node.
     */
    private boolean both(Node node) {
        boolean a = node.accept(first);
        boolean b = node.accept(second);
        return a && b;
    }

    @Override
    public boolean visit(ExperimentGroup node) {
        return both(node);
    }

    @Override
    public boolean visit(ServerResponse node) {
        return both(node);
    }

    @Override
    public boolean visit(KeyedNode node) {
        return both(node);
    }

    @Override
    public boolean visit(ComponentNode node) {
        return both(node);
    }

    @Override
    public boolean visit(ExperimentRecord node) {
        return both(node);
    }

    @Override
    public boolean visit(StringUtils node) {
        return both(node);
    }

    @Override
    public boolean visit(Payload node) {
        return both(node);
    }

    @Override
    public boolean visit(ValueNode node) {
        return both(node);
    }
}
