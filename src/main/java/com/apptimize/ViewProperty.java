/*
 * Pairs a name with a MethodBinding that reads and writes one value on views of a class, and with
 * a Converter between that value and its JSON form. getValue reads through the binding and
 * converts the value to JSON; setValue checks the JSON class, converts back and writes.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * One editable property of a kind of view: V the view class, T the value the view takes, J its JSON form.
 */
class ViewProperty<V extends View, T, J> {
    private final String name;
    private final MethodBinding<T, V> binding;
    private final Converter<J, T> converter;

    ViewProperty(String name, MethodBinding<T, V> binding, Converter<J, T> converter) {
        this.name = name;
        this.binding = binding;
        this.converter = converter;
    }

    String getName() {
        return name;
    }

    Class<V> getViewType() {
        return binding.getType();
    }

    Object getValue(View view) throws PropertyException {
        // The cast throws ClassCastException when the view is not of the binding's class.
        return converter.toJsonValue(binding.get(binding.getType().cast(view)));
    }

    void setValue(View view, Object value) {
        // A value of the wrong JSON class is refused with a PropertyException that names its
        // class; null passes this check and is converted as null.
        if (value != null && !converter.getJsonType().isInstance(value)) {
            throw new PropertyException(name + " takes no " + value.getClass().getName());
        }
        binding.set(binding.getType().cast(view), converter.toViewValue(converter.getJsonType().cast(value)));
    }

    List<Method> getMethods() {
        try {
            // A getter or setter that cannot be found yields an empty list instead of an error.
            return Collections.singletonList(binding.getMethod());
        } catch (NoSuchMethodException e) {
            return Collections.emptyList();
        }
    }
}
