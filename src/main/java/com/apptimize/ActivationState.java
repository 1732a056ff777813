/*
 * The two-valued result of checking a node's visit conditions.
 */
package com.apptimize;

/** Whether any visit condition of a node holds. */
public enum ActivationState {
    ACTIVATED,
    INACTIVE
}
