package com.apptimize;

class HandlerDispatcher extends VisitorBase {

    final CompositeVisitor composite;

    private HandlerDispatcher(CompositeVisitor composite) {
        this.composite = composite;
    }

    @Override
    public void visit(Node node) {
        int loopGuard = Handler.loopGuard;
        for (Handler handler : composite.visitors) {
            handler.visit(node);
            if (loopGuard != 0) break;
        }
    }
}
