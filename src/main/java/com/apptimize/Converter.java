/*
 * Two-way mapping between a JSON value type A and a view value type B, each side exposing its
 * class.
 */
package com.apptimize;

/**
 * Converts between a value's JSON form A and the form B that a view takes.
 */
public interface Converter<A, B> {
    Class<A> getJsonType();

    B toViewValue(A value);

    A toJsonValue(B value);

    Class<B> getViewValueType();
}
