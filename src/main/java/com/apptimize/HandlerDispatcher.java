/*
 * Visitor that, for each visited node, calls enter on the StackVisitors held by the given
 * CompositeVisitor, in list order.
 */
package com.apptimize;

class HandlerDispatcher extends VisitorBase {

    final CompositeVisitor composite;

    HandlerDispatcher(CompositeVisitor composite) {
        this.composite = composite;
    }

    @Override
    public void visit(Node node) {
        int loopGuard = StackVisitor.count;
        for (StackVisitor<?, ?> handler : composite.visitors) {
            handler.enter(node);
            if (loopGuard != 0) break;
        }
    }
}
