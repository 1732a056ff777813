package com.apptimize;

import java.util.List;

/**
 * A node that carries targeting conditions.
 */
public interface Visitable {
    /** Conditions of which any one being true activates the node. */
    List<Event> getAnyConditions();

    /** Conditions that must all be true for the node to apply; null means no constraint. */
    List<Event> getAllConditions();
}
