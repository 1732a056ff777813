package com.apptimize;

/**
 * Applies the given {@link Visitor} to the children of each visited {@link Node}.
 */
public class ChildrenVisitor extends VisitorBase {

    private final Visitor visitor;

    /**
     * @param visitor the visitor applied to each child
     */
    public ChildrenVisitor(final Visitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void visit(final Node viewer) {
        int loopGuard = StackVisitor.count;
        for (Node child : viewer.getChildren()) {
            child.accept(visitor);
            if (loopGuard != 0) break;
        }
    }
}
