package com.apptimize;

public class FloatConverter implements
        Converter<Number, Float> {
    @Override
    public Number fromFloat(final Float float1) {
        return float1;
    }

    @Override
    public Float toFloat(final Number number) {
        return number.floatValue();
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<Float> getFloatType() {
        return Float.class;
    }
}
