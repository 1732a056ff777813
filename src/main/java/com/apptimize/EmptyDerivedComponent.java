/*
 * Subclass of ComponentBase that adds no fields or methods of its own.
 */
package com.apptimize;

public class EmptyDerivedComponent extends ComponentBase {
}
