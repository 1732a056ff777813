/*
 * Depth-first walker that combines an inner visitor with a list of stack visitors. Every node kind
 * goes through the same walk: enter through HandlerDispatcher, visit with the inner visitor,
 * recurse through ChildrenVisitor only when the inner visitor returns true, then exit every stack
 * visitor. add returns this for chaining and has to be called before walking.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the tree: on each node it lets every added {@link StackVisitor} enter the node, visits it with the inner
 * visitor, descends into the children when that visit says so, and lets the stack visitors exit the node.
 */
class CompositeVisitor implements Visitor {
    final List<StackVisitor<?, ?>> visitors = new ArrayList<>();
    private final Visitor inner;

    CompositeVisitor(Visitor inner) {
        this.inner = inner;
    }

    CompositeVisitor add(StackVisitor<?, ?> visitor) {
        visitors.add(visitor);
        return this;
    }

    private boolean walk(Node node) {
        node.accept(new HandlerDispatcher(this));
        boolean result = node.accept(inner);
        // The inner visitor's answer alone decides whether children are walked; for example, false
        // skips the whole subtree.
        if (result) {
            node.accept(new ChildrenVisitor(this));
        }
        // Exit runs whether or not the children were walked, and after them when they were.
        for (StackVisitor<?, ?> visitor : visitors) {
            visitor.exit(node);
        }
        // The inner visitor's answer is passed up to the caller.
        return result;
    }

    @Override
    public boolean visit(ExperimentGroup node) {
        return walk(node);
    }

    @Override
    public boolean visit(ServerResponse node) {
        return walk(node);
    }

    @Override
    public boolean visit(KeyedNode node) {
        return walk(node);
    }

    @Override
    public boolean visit(ComponentNode node) {
        return walk(node);
    }

    @Override
    public boolean visit(ExperimentRecord node) {
        return walk(node);
    }

    @Override
    public boolean visit(StringUtils node) {
        return walk(node);
    }

    @Override
    public boolean visit(Payload node) {
        return walk(node);
    }

    @Override
    public boolean visit(ValueNode node) {
        return walk(node);
    }
}
