/*
 * A no-argument source that returns one value of type T.
 */
package com.apptimize;

/**
 * Gives one value on request.
 */
interface Supplier<T> {
    T get();
}
