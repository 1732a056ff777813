/*
 * Stack visitor whose transform returns each ExperimentRecord unchanged, starting from a null
 * default state.
 */
package com.apptimize;

class IdentityVisitor extends StackVisitor<ExperimentRecord, ExperimentRecord> {

    public IdentityVisitor() {
        super(ExperimentRecord.class, null);
    }


    @Override
    protected ExperimentRecord transform(ExperimentRecord item) {
        return item;
    }
}
