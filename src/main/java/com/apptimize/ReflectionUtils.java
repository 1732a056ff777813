/*
 * Reflection helpers that walk superclasses.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Class and method look-ups that walk up the class hierarchy.
 */
final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Compares names rather than Class objects, so the named class need not be loadable here. It
     * checks superclasses only, not interfaces.
     */
    static boolean isInstanceOf(Object object, String className) {
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDeclaredMethod also finds non-public methods. The nearest class that declares a match
     * wins, and interfaces are not searched.
     */
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the method; the message names the
        // starting class.
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
