package com.apptimize;

import java.lang.reflect.Method;

/**
 * Gets and sets a value of type T on a target of type V.
 */
public interface MethodBinding<T, V> {
    Class<V> getType();

    Method getMethod() throws NoSuchMethodException;

    void set(V obj, T value);

    T get(V obj);
}
