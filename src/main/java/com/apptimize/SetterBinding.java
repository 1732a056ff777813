/*
 * Binds a property to a getter and a setter found by name on the target class. Both methods are
 * looked up again by reflection on every call.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes a value through a public getter and setter of the target class.
 */
class SetterBinding<T, V> implements MethodBinding<T, V> {
    private final Class<V> type;
    private final String getter;
    private final String setter;
    private final Class<?> valueType;

    SetterBinding(Class<V> type, String getter, String setter, Class<?> valueType) {
        this.type = type;
        this.getter = getter;
        this.setter = setter;
        this.valueType = valueType;
    }

    @Override
    public Class<V> getType() {
        return type;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, and matches the parameter
        // type exactly, so a binding declared with int.class finds a setter taking int, not
        // Integer.
        return type.getMethod(setter, valueType);
    }

    @Override
    public void set(V obj, T value) {
        try {
            // Reflection unboxes the value for a primitive parameter. A value of the wrong type
            // raises IllegalArgumentException, which is caught below.
            getMethod().invoke(obj, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            // Every failure surfaces as a PropertyException naming the setter.
            throw new PropertyException(setter, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(V obj) {
        try {
            // The getter is called with no arguments. The cast is unchecked, so a wrong T shows up
            // later at the caller.
            return (T) type.getMethod(getter).invoke(obj);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new PropertyException(getter, e);
        }
    }
}
