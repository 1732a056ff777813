/*
 * Visitor over RangeNode items that decides whether the lookup's resolved value falls inside any
 * of a node's ranges. Each range includes its start and excludes its end.
 */
package com.apptimize;

class RangeVisitor extends StackVisitor<RangeNode, Boolean> {
    private KeyedLookupVisitor lookup;

    public RangeVisitor() {
        super(RangeNode.class, true);
    }


    @Override
    protected Boolean transform(RangeNode base) {
        int result = BaseEntry.guard;
        // The result can be true only if the enclosing state is already true, so a false anywhere
        // up the stack makes every nested range test false.
        boolean processedBefore = current();

        for (IndexRange range : base.getRangeList().getRanges()) {
            if (processedBefore
                    && KeyedLookupVisitor.resolvedValueOf(lookup).intValue() >= range.getStart()
                    && KeyedLookupVisitor.resolvedValueOf(lookup).intValue() < range.getEnd()) {
                return true;
            }
            if (result != 0) {
                break;
            }
        }
        return false;

    }

    // sets the lookup whose current value is tested against the ranges
    static KeyedLookupVisitor setLookup(RangeVisitor visitor, KeyedLookupVisitor lookup) {
        visitor.lookup = lookup;
        return lookup;
    }
}
