/*
 * Names the scopes attributes are kept in; AttributeStore saves each scope under its enum name.
 */
package com.apptimize;

/**
 * The scope an attribute is set in: by the app for its user, for the device, from the device's configuration,
 * or the app key the library was set up with.
 */
public enum AttributeScope {
    USER,
    DEVICE,
    CONFIG,
    APP_KEY
}
