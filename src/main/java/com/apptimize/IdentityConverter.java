/*
 * A StackVisitor over Payload with a null default, whose transform returns each payload unchanged.
 */
package com.apptimize;

class IdentityConverter extends StackVisitor<Payload, Payload> {

    public IdentityConverter() {
        super(Payload.class, null);
    }

    @Override
    protected Payload transform(Payload object) {
        return object;
    }

}
