/*
 * An unchecked exception, so converters can throw it through interfaces without declaring it.
 * PropertyRegistry catches it when reading values.
 */
package com.apptimize;

/**
 * A view property could not be read or written.
 */
class PropertyException extends RuntimeException {
    PropertyException(String message) {
        super(message);
    }

    PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
