/*
 * Generic fluent builder for records made of a name and attributes. Its setters return self(), so
 * a subclass's call chain keeps the subclass type. The static nameOf and attributesOf let record
 * code read the private fields from a builder of any subtype.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builds an {@link AttributesRecord}: a name and its attributes.
 */
abstract class AttributesRecordBuilder<B extends AttributesRecordBuilder<B>> extends EntryBuilder<AttributesRecord, B> {
    private String name;
    private Map<String, Object> attributes;

    public B setName(String name) {
        this.name = name;
        return self();
    }

    public B setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    static String nameOf(AttributesRecordBuilder<?> builder) {
        return builder.name;
    }

    static Map<String, Object> attributesOf(AttributesRecordBuilder<?> builder) {
        return builder.attributes;
    }
}
