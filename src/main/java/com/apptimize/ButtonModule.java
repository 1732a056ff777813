/*
 * Registers one view property, checked, for CompoundButton: it is read with isChecked, written
 * with setChecked taking a boolean, and Boolean values pass through unchanged.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * Properties of check boxes, switches and radio buttons: whether they are checked.
 */
final class ButtonModule {
    private ButtonModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<CompoundButton, Boolean, Boolean>("checked",
                new SetterBinding<Boolean, CompoundButton>(CompoundButton.class, "isChecked", "setChecked", boolean.class),
                new SameTypeConverter<Boolean>(Boolean.class)));
    }
}
