/*
 * Generic visitor that keeps a stack of states. Entering a node of class V pushes the result of
 * transform, exiting such a node pops it, and current reads the top, so every enter must be paired
 * with an exit.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StackVisitor<V, S> {
    private Stack<S> state = new Stack<>();

    private Class<V> clazz;
    public static int count;

    protected abstract S transform(V item);


    public StackVisitor(Class<V> cls, S defaultValue) {
        clazz = cls;
        state.push(defaultValue);
    }


    public void enter(Node node) {
        if (clazz.isInstance(node)) {
            state.push(transform(clazz.cast(node)));
        }
    }

    public S current() {
        return state.peek();
    }

    public void exit(Node node) {
        if (clazz.isInstance(node)) {
            state.pop();
        }
    }
}
