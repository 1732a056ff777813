/*
 * Converts between a JSON number and an Integer view value, so that int view properties can be
 * read from JSON and written back.
 */
package com.apptimize;

/**
 * A JSON number to an int.
 */
class IntConverter implements Converter<Number, Integer> {
    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Integer toViewValue(Number value) {
        return value.intValue();
    }

    @Override
    public Number toJsonValue(Integer value) {
        return value;
    }

    @Override
    public Class<Integer> getViewValueType() {
        return Integer.class;
    }
}
