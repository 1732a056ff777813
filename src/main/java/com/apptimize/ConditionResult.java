/*
 * Reduces the three condition states to booleans at construction, and each flag is true for
 * exactly one enum constant.
 */
package com.apptimize;

/**
 * What the conditions of a node decided: sampled out, activated, engaged (logged).
 */
public class ConditionResult {
    final boolean sampled;
    final boolean active;
    final boolean logged;

    public ConditionResult(SampleState sampleState, ActivationState activationState, EngagementState engagementState) {
        this.sampled = sampleState == SampleState.YES;
        this.active = activationState == ActivationState.ACTIVATED;
        this.logged = engagementState == EngagementState.ENGAGED;
    }

    /** The result outside any node that has conditions. */
    public static ConditionResult createDefault() {
        return new ConditionResult(SampleState.NO, ActivationState.INACTIVE, EngagementState.ENGAGED);
    }
}
