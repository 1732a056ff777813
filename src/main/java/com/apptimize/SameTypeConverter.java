/*
 * Converter whose JSON and view values are one class, so both conversions return their input
 * unchanged; ScrollModule uses it with Boolean.
 */
package com.apptimize;

/**
 * A value whose JSON form is the one the view takes.
 */
class SameTypeConverter<T> implements Converter<T, T> {
    private final Class<T> type;

    SameTypeConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getJsonType() {
        return type;
    }

    @Override
    public T toViewValue(T value) {
        return value;
    }

    @Override
    public T toJsonValue(T value) {
        return value;
    }

    @Override
    public Class<T> getViewValueType() {
        return type;
    }
}
