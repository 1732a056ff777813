/*
 * Base for a visual-experiment change; each one holds the list of path items that locates the view
 * it changes.
 */
package com.apptimize;

import java.util.List;

/**
 * One change of a visual experiment, aimed at the view that the screen path names.
 */
abstract class ConfigChange {
    private final List<Item> path;

    ConfigChange(List<Item> path) {
        this.path = path;
    }

    List<Item> getPath() {
        return path;
    }
}
