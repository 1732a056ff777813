package com.apptimize;

/**
 * A JSON number to an int.
 */
class IntConverter implements Converter<Number, Integer> {
    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Integer toFloat(Number value) {
        return value.intValue();
    }

    @Override
    public Number fromFloat(Integer value) {
        return value;
    }

    @Override
    public Class<Integer> getFloatType() {
        return Integer.class;
    }
}
