/*
 * Fluent builder state for a keyed event entry. Each setter stores its argument and returns the
 * concrete builder for chaining. The static accessors read the stored values back.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builds a {@link KeyedEntry}: a named event of a type, with its attributes.
 */
abstract class KeyedEntryBuilder<B extends KeyedEntryBuilder<B>> extends EntryBuilder<KeyedEntry, B> {
    private String name;
    private EventType eventType;
    /**
     * The map is stored as given, not copied, so later changes made by the caller show through.
     */
    private Map<String, Object> attributes;

    public B setName(String name) {
        this.name = name;
        return self();
    }

    public B setType(EventType eventType) {
        this.eventType = eventType;
        return self();
    }

    public B setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    /**
     * Name, type and attributes stay null until their setters are called.
     */
    static String nameOf(KeyedEntryBuilder<?> builder) {
        return builder.name;
    }

    static EventType eventTypeOf(KeyedEntryBuilder<?> builder) {
        return builder.eventType;
    }

    static Map<String, Object> attributesOf(KeyedEntryBuilder<?> builder) {
        return builder.attributes;
    }
}
