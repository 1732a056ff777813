package com.apptimize;

/**
 * Decides whether the current node is selected: by the forced variants when there are any, otherwise by the
 * user's bucket and the targeting conditions.
 */
class NodeVisitor2 extends StackVisitor<Node, Boolean> {
    private RangeVisitor range;
    private ConditionEvaluator evaluator;
    private IdFilter idFilter;

    NodeVisitor2() {
        super(Node.class, true);
    }

    @Override
    protected Boolean transform(Node node) {
        if (idFilter.isEnabled()) {
            return idFilter.isRecording();
        }
        return range.current() && !evaluator.isSampled();
    }

    boolean isEnabled() {
        return current();
    }

    static RangeVisitor setOverrideVisitor(NodeVisitor2 visitor, RangeVisitor range) {
        visitor.range = range;
        return range;
    }

    static ConditionEvaluator setEvaluator(NodeVisitor2 visitor, ConditionEvaluator evaluator) {
        visitor.evaluator = evaluator;
        return evaluator;
    }

    static IdFilter setIdFilter(NodeVisitor2 visitor, IdFilter idFilter) {
        visitor.idFilter = idFilter;
        return idFilter;
    }
}
