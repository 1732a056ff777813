/*
 * A two-valued result that tells whether every apply condition of a node holds.
 */
package com.apptimize;

/** Whether all apply conditions of a node hold. */
public enum EngagementState {
    ENGAGED,
    NOT_ENGAGED
}
