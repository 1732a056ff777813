package com.apptimize;

/**
 * A JSON string to the text of a view.
 */
class TextConverter implements Converter<String, CharSequence> {
    @Override
    public Class<String> getNumberType() {
        return String.class;
    }

    @Override
    public CharSequence toFloat(String value) {
        return value;
    }

    @Override
    public String fromFloat(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    @Override
    public Class<CharSequence> getFloatType() {
        return CharSequence.class;
    }
}
