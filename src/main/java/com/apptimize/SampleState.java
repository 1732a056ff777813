/*
 * Two-valued sampling flag.
 */
package com.apptimize;

/** Whether a node is sampled out (excluded) by its conditions. */
public enum SampleState {
    YES,
    NO
}
