/*
 * Empty public class with no state or behaviour of its own.
 */
package com.apptimize;

public class ComponentBase {
}
