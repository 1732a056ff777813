/*
 * Base for a code-block test: subclasses add one method per variant, and baseline() is the
 * fallback.
 */
package com.apptimize;

/**
 * A code-block test. Each variation is a public no-argument method named after the variant;
 * baseline() runs when no variant applies.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
