package com.apptimize;

/**
 * Converts between a value's JSON form A and the form B that a view takes.
 */
public interface Converter<A, B> {
    Class<A> getNumberType();

    B toFloat(A value);

    A fromFloat(B value);

    Class<B> getFloatType();
}
