/*
 * Unchecked, so callers of setup need not declare or catch it.
 */
package com.apptimize;

/**
 * Thrown when the library is set up or called with input it refuses.
 */
public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }
}
