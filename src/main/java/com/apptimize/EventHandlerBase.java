/*
 * Routes ExperimentRecord and StringUtils visits to hooks that subclasses override, and visit
 * returns whatever the hook returns; by default both hooks return true and all other nodes do
 * nothing.
 */
package com.apptimize;

/**
 * A visitor that handles experiment records and values; every other node lets the walk go on.
 */
abstract class EventHandlerBase extends VisitorBase {

    @Override
    public void visit(Node node) {
    }

    @Override
    public boolean visit(ExperimentRecord node) {
        return onEvent(node);
    }

    @Override
    public boolean visit(StringUtils node) {
        return onStateChange(node);
    }

    public boolean onEvent(ExperimentRecord record) {
        return true;
    }

    public boolean onStateChange(StringUtils state) {
        return true;
    }
}
