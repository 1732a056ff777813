/*
 * A mutable set that starts with the single key ImageModule.IMAGE.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The property keys whose values are image URIs.
 */
class ImageKeySet extends HashSet<String> {
    ImageKeySet() {
        add(ImageModule.IMAGE);
    }
}
