/*
 * An immutable singly linked list node, and fromList builds a chain of these nodes from a List.
 */
package com.apptimize;

import java.util.List;

public class LinkedNode<E> {

    private final E value;
    private final LinkedNode<E> next;

    public LinkedNode(E value, LinkedNode<E> next) {
        this.value = value;
        this.next = next;
    }

    /**
     * Recurses once per element, so a list of a and b yields node(a, node(b, null)). An empty list
     * gives null, and stack depth grows with the size of the list.
     */
    private static <E> LinkedNode<E> buildChain(List<E> values, int index) {
        if (index == values.size()) {
            return null;
        } else {
            return new LinkedNode<E>(values.get(index), buildChain(values, index + 1));
        }
    }

    public static <E> LinkedNode<E> fromList(List<E> values) {
        return buildChain(values, 0);
    }

    public E getValue() {
        return value;
    }

    public LinkedNode<E> getNext() {
        return next;
    }
}
