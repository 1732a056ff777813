/*
 * A single callback with no arguments; it carries no detail of which view or which call changed.
 */
package com.apptimize;

/**
 * Told when a hooked view call changed the views.
 */
interface UiListener {
    void onChange();
}
