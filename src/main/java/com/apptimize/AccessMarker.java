/*
 * Has only a private constructor and no factory, so no instance can exist and such an argument can
 * only be null.
 */
package com.apptimize;

/**
 * Tag type of the package constructors that take an extra, always null, argument.
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
