/*
 * Visitor that applies each ValueNode's config to the builder while the dispatch visitor reports
 * enabled; setDispatchVisitor must be called before visiting, and plain nodes are ignored.
 */
package com.apptimize;

/**
 * Merges the SDK configuration of selected config nodes into the builder.
 */
class ChainVisitor extends VisitorBase {
    private final ConfigStateBuilder builder;
    private SelectionVisitor dispatch;

    ChainVisitor(ConfigStateBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void visit(Node node) {
    }

    @Override
    public boolean visit(ValueNode node) {
        if (dispatch.isEnabled()) {
            builder.apply(node.getConfig());
        }
        // Returns true even when disabled, so the walk still goes on into children.
        return true;
    }

    static SelectionVisitor setDispatchVisitor(ChainVisitor visitor, SelectionVisitor dispatch) {
        visitor.dispatch = dispatch;
        return dispatch;
    }
}
