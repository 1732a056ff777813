/*
 * Reports JSON that lacks a required part; it is unchecked, so callers need not declare or catch
 * it.
 */
package com.apptimize;

/**
 * JSON that lacks a part it must have.
 */
public class MalformedDataException extends RuntimeException {
    public MalformedDataException(String message) {
        super(message);
    }
}
