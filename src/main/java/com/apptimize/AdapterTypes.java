/*
 * Two static class references, each set to its AdapterView subtype when the class loads; they are
 * not final, so package code can replace them.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.ListAdapter;

/**
 * The AdapterView classes whose setAdapter is hooked besides ListView, GridView and AbsSpinner.
 */
final class AdapterTypes {
    static Class<? extends AdapterView<ListAdapter>> listAdapterViewType = AbsListView.class;
    static Class<? extends AdapterView<Adapter>> adapterViewType = AdapterViewAnimator.class;

    private AdapterTypes() {
    }
}
