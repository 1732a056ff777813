/*
 * An unchecked exception that carries only a message and is thrown for data that cannot be used.
 */
package com.apptimize;

/**
 * Data that cannot be used as it stands.
 */
public class DispatchException extends RuntimeException {
    public DispatchException(String message) {
        super(message);
    }
}
