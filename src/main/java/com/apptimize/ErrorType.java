/*
 * Lists the error kinds passed to Flags when the library reports a problem, one constant for each
 * category.
 */
package com.apptimize;

/**
 * The kinds of error that the library reports through {@link Flags}.
 */
public enum ErrorType {
    CACHED_ERROR,
    CLASS_NOT_FOUND,
    CONFIG_CHECKSUM,
    CROSS_PROCESS_MISMATCH,
    DEBUG_CERTIFICATE,
    DOUBLE_VALUE_MISSING,
    DUPLICATE_STATE,
    EMPTY_COMPRESSED_BODY,
    ERRORS_IGNORED,
    GENERAL,
    HOOK_METHOD_MISSING,
    LOCK_FAILED,
    SEQUENCE_MISMATCH,
    SERIAL_LOOKUP_FAILED,
    TYPE_MISMATCH,
    WRONG_PROCESS
}
