package com.apptimize;

class RangeVisitor extends StackVisitor<RangeNode, Boolean> {
    private KeyedLookupVisitor lookup;

    public RangeVisitor() {
        super(RangeNode.class, true);
    }


    @Override
    protected Boolean transform(RangeNode base) {
        int result = BaseEntry.guard;
        boolean processedBefore = current();

        for (IndexRange range : base.getRangeList().getRanges()) {
            if (processedBefore
                    && KeyedLookupVisitor._access$900(lookup).intValue() >= range.getStart()
                    && KeyedLookupVisitor._access$900(lookup).intValue() < range.getEnd()) {
                return true;
            }
            if (result != 0) {
                break;
            }
        }
        return false;

    }

    // sets the lookup whose current value is tested against the ranges
    static KeyedLookupVisitor _access$1402(RangeVisitor visitor, KeyedLookupVisitor lookup) {
        visitor.lookup = lookup;
        return lookup;
    }
}
