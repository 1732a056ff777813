/*
 * Computes a yes or no for each node of the stack walk from three collaborators. All three must be
 * set through the static setters before the walk runs.
 */
package com.apptimize;

/**
 * Decides whether the current node is selected: by the forced variants when there are any, otherwise by the
 * user's bucket and the targeting conditions.
 */
class SelectionVisitor extends StackVisitor<Node, Boolean> {
    private RangeVisitor range;
    private ConditionEvaluator evaluator;
    private IdFilter idFilter;

    SelectionVisitor() {
        super(Node.class, true);
    }

    @Override
    protected Boolean transform(Node node) {
        // When the id filter is on, its recording flag alone decides, and the range and sampling
        // are ignored.
        if (idFilter.isEnabled()) {
            return idFilter.isRecording();
        }
        // Otherwise a node is selected when the range visitor's current value holds and
        // isSampled() is false.
        return range.current() && !evaluator.isSampled();
    }

    boolean isEnabled() {
        return current();
    }

    /**
     * Each setter stores the value and returns it, so the call can be used inside an expression.
     */
    static RangeVisitor setRangeVisitor(SelectionVisitor visitor, RangeVisitor range) {
        visitor.range = range;
        return range;
    }

    static ConditionEvaluator setEvaluator(SelectionVisitor visitor, ConditionEvaluator evaluator) {
        visitor.evaluator = evaluator;
        return evaluator;
    }

    static IdFilter setIdFilter(SelectionVisitor visitor, IdFilter idFilter) {
        visitor.idFilter = idFilter;
        return idFilter;
    }
}
