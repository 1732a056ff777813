/*
 * Passes text to the view unchanged and turns view text back into a String, with null staying
 * null.
 */
package com.apptimize;

/**
 * A JSON string to the text of a view.
 */
class TextConverter implements Converter<String, CharSequence> {
    @Override
    public Class<String> getJsonType() {
        return String.class;
    }

    @Override
    public CharSequence toViewValue(String value) {
        return value;
    }

    @Override
    public String toJsonValue(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    @Override
    public Class<CharSequence> getViewValueType() {
        return CharSequence.class;
    }
}
