/*
 * Matches config changes against the tree one node at a time, where each Match holds a change and
 * how many steps of its path are already matched. derive moves the matches down to a child item,
 * applies to the view those whose path ends there, and returns the state for that node. A node
 * that no change reaches gets the shared EMPTY instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes that reach one node: those whose screen path goes on below it, and those applied to it.
 */
class ViewState {
    /**
     * The shared result for any node no change reaches; both of its lists are immutable empty
     * lists.
     */
    private static final ViewState EMPTY = new ViewState(Collections.<Match>emptyList(), Collections.<ViewChange>emptyList());

    private final List<Match> pending;
    private final List<ViewChange> changes;

    private ViewState(List<Match> pending, List<ViewChange> changes) {
        this.pending = pending;
        this.changes = changes;
    }

    static ViewState empty() {
        return EMPTY;
    }

    static ViewState forChanges(List<ConfigChange> changes) {
        List<Match> pending = new ArrayList<Match>();
        for (ConfigChange change : changes) {
            // Depth 0 means no path step has matched yet, so the first step is tried against the
            // root item.
            pending.add(new Match(change, 0));
        }
        return new ViewState(pending, Collections.<ViewChange>emptyList());
    }

    boolean isEmpty() {
        return pending.isEmpty() && changes.isEmpty();
    }

    List<ViewChange> getChanges() {
        return changes;
    }

    List<EventTrigger> getEvents() {
        return Collections.emptyList();
    }

    /**
     * Built only from the two list sizes: 2 pending and 1 change give 2*31+1 = 63.
     */
    Integer getHash() {
        return pending.size() * 31 + changes.size();
    }

    // Keeps the changes whose next path step is this node; applies those whose path ends here.
    ViewState derive(Item item, ViewPropertyValues values) {
        List<Match> next = new ArrayList<Match>();
        List<ViewChange> applied = new ArrayList<ViewChange>();
        for (Match match : pending) {
            List<Item> path = match.change.getPath();
            // A match already at or past the end of its path, or whose step at this depth does not
            // fit the item, stops here and reaches no child.
            if (match.depth >= path.size() || !matches(path.get(match.depth), item)) {
                continue;
            }
            // Example: a path of 3 steps matched at depth 1 moves on as depth 2; at depth 2 this
            // is its last step, so the change is applied to this node's view.
            if (match.depth + 1 < path.size()) {
                next.add(new Match(match.change, match.depth + 1));
            } else if (values != null && match.change instanceof KeyedChange) {
                ViewChange change = values.apply((KeyedChange) match.change);
                if (change != null) {
                    applied.add(change);
                }
            }
        }
        // finish runs after all the applies, so it knows which properties this pass set and
        // restores the rest.
        if (values != null) {
            values.finish();
        }
        if (next.isEmpty() && applied.isEmpty()) {
            return EMPTY;
        }
        return new ViewState(next, applied);
    }

    // Every field the selector names must be the item's.
    private static boolean matches(Item selector, Item item) {
        return same(selector.getKind(), item.getKind()) && same(selector.getClassName(), item.getClassName())
                && same(selector.getParentName(), item.getParentName()) && same(selector.getPosition(), item.getPosition());
    }

    private static boolean same(Object wanted, Object actual) {
        // A null field in the selector matches anything, so a selector whose fields are all null
        // fits every item.
        return wanted == null || wanted.equals(actual);
    }

    /**
     * Immutable; moving down a level makes a new Match instead of changing the depth.
     */
    private static final class Match {
        final ConfigChange change;
        final int depth;

        Match(ConfigChange change, int depth) {
            this.change = change;
            this.depth = depth;
        }
    }
}
