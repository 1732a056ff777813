/*
 * Registers the "textResource" property on TextView, read with getText and written with setText.
 * The value's JSON form is a resource name that is looked up in the app's resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Properties of text views set from the app's resources: the text, named as "package:string/name".
 */
final class ResourceModule {
    private ResourceModule() {
    }

    static void install(PropertyRegistry registry, final Resources resources) {
        registry.register(new ViewProperty<TextView, CharSequence, String>("textResource",
                new SetterBinding<CharSequence, TextView>(TextView.class, "getText", "setText", CharSequence.class),
                new TextConverter() {
                    @Override
                    public CharSequence toViewValue(String value) {
                        try {
                            // getIdentifier with no default type or package needs the full name
                            // and returns 0 when unknown. getText then throws NotFoundException,
                            // which becomes a PropertyException carrying the name.
                            return resources.getText(resources.getIdentifier(value, null, null));
                        } catch (Resources.NotFoundException e) {
                            throw new PropertyException(value, e);
                        }
                    }
                }));
    }
}
