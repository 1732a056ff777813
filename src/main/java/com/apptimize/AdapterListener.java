/*
 * A single callback whose call carries no detail of what changed.
 */
package com.apptimize;

/**
 * Told when the adapter of an AdapterView changes its views.
 */
interface AdapterListener {
    void onAdapterChanged();
}
