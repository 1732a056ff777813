/*
 * Holds the next visitor and, through static setters that store a value and return it, a condition
 * evaluator, an id filter and a selection visitor. Its visit method takes no action on any node.
 */
package com.apptimize;

/**
 * Decides whether the keyed walk descends into a node; the walk goes everywhere, since an activated child can
 * be selected under an excluded parent.
 */
class TerminalVisitor extends VisitorBase {
    private final Visitor next;
    private ConditionEvaluator evaluator;
    private IdFilter idFilter;
    private SelectionVisitor dispatch;

    TerminalVisitor(Visitor next) {
        this.next = next;
    }

    @Override
    public void visit(Node node) {
    }

    static ConditionEvaluator setEvaluator(TerminalVisitor visitor, ConditionEvaluator evaluator) {
        visitor.evaluator = evaluator;
        return evaluator;
    }

    static IdFilter setIdFilter(TerminalVisitor visitor, IdFilter idFilter) {
        visitor.idFilter = idFilter;
        return idFilter;
    }

    static SelectionVisitor setDispatchVisitor(TerminalVisitor visitor, SelectionVisitor dispatch) {
        visitor.dispatch = dispatch;
        return dispatch;
    }
}
