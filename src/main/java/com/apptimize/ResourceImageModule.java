/*
 * Registers the "imageResource" property on ImageView, read with getDrawable and written with
 * setImageDrawable. Its converter turns resource names into Drawables and, when reporting a value,
 * turns known Drawables back into the URI that imageCache recorded.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.net.URI;

/**
 * Properties of image views set from the app's resources: the image, named as "package:drawable/name".
 * A value that is not a name is the Drawable itself (an original value to put back).
 */
final class ResourceImageModule {
    private ResourceImageModule() {
    }

    static void install(PropertyRegistry registry, final Resources resources, final ImageCache imageCache) {
        registry.register(new ViewProperty<ImageView, Drawable, Object>("imageResource",
                new SetterBinding<Drawable, ImageView>(ImageView.class, "getDrawable", "setImageDrawable", Drawable.class),
                new Converter<Object, Drawable>() {
                    @Override
                    public Class<Object> getJsonType() {
                        return Object.class;
                    }

                    @Override
                    public Drawable toViewValue(Object value) {
                        // null and Drawable values pass straight through, so a Drawable previously
                        // read from the view can be put back unchanged.
                        if (value == null || value instanceof Drawable) {
                            return (Drawable) value;
                        }
                        try {
                            // With no default type or package, getIdentifier needs the full
                            // "package:drawable/name" form. It returns 0 when nothing matches, and
                            // getDrawable(0) then throws NotFoundException, which is rethrown as a
                            // PropertyException carrying the name.
                            return resources.getDrawable(resources.getIdentifier(value.toString(), null, null), null);
                        } catch (Resources.NotFoundException e) {
                            throw new PropertyException(value.toString(), e);
                        }
                    }

                    @Override
                    public Object toJsonValue(Drawable value) {
                        // A Drawable with a cached URI is reported as that URI's text; any other
                        // Drawable is returned as is, and null stays null.
                        URI uri = value != null ? imageCache.drawableUris.get(value) : null;
                        return uri != null ? uri.toString() : value;
                    }

                    @Override
                    public Class<Drawable> getViewValueType() {
                        return Drawable.class;
                    }
                }));
    }
}
