/*
 * Builds screen-path steps from classes by storing their fully qualified names rather than the
 * Class objects.
 */
package com.apptimize;

/**
 * Makes the screen-path steps of tracked roots and views.
 */
final class ItemFactory {
    private ItemFactory() {
    }

    static Item create(String kind, Class<?> cls, Class<?> parent) {
        return create(kind, cls, parent, null);
    }

    static Item create(String kind, Class<?> cls, Class<?> parent, Integer position) {
        // cls must not be null; a null parent gives a null parent name, which toJson then leaves
        // out.
        return new Item(kind, cls.getName(), parent != null ? parent.getName() : null, position);
    }

    /**
     * Takes the class first and the kind second, unlike the other overloads, and never sets a
     * parent.
     */
    static Item create(Class<?> cls, String kind, Integer index) {
        return create(kind, cls, null, index);
    }
}
