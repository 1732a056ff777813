package com.apptimize;

class IdentityConverter extends ValueConverter<Payload, Payload> {

    public IdentityConverter() {
        super(Payload.class, null);
    }

    @Override
    protected Payload convert(Payload object) {
        return object;
    }

}
