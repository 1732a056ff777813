/*
 * Converts between JSON numbers and view floats: any Number narrows via floatValue, and a Float
 * passes through unchanged as JSON.
 */
package com.apptimize;

public class FloatConverter implements
        Converter<Number, Float> {
    @Override
    public Number toJsonValue(final Float float1) {
        return float1;
    }

    @Override
    public Float toViewValue(final Number number) {
        return number.floatValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Float> getViewValueType() {
        return Float.class;
    }
}
