/*
 * Adapter for Visitor: each typed visit overload casts its node to Node, passes it to the one
 * abstract visit(Node) and returns true, so a subclass can handle every node kind in one method
 * and override a typed overload only to change the result or handling for that kind.
 */
package com.apptimize;

public abstract class VisitorBase implements Visitor {

    public abstract void visit(Node node);

    @Override
    public boolean visit(ServerResponse node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(ExperimentGroup node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(KeyedNode node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(ComponentNode node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(ExperimentRecord node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(StringUtils node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(Payload node) {
        visit((Node) node);
        return true;
    }

    @Override
    public boolean visit(ValueNode node) {
        visit((Node) node);
        return true;
    }
    public static boolean abortLoops=false;
}
