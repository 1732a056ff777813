/*
 * Fluent builder state for a list of view items; setItems stores the list as given, and itemsOf
 * hands back that same list.
 */
package com.apptimize;

import java.util.List;

/**
 * Builds an {@link ItemListEntry}: a list of view items.
 */
abstract class ItemListEntryBuilder<B extends ItemListEntryBuilder<B>> extends EntryBuilder<ItemListEntry, B> {
    /**
     * This stays null until setItems is called.
     */
    private List<Item> items;

    public B setItems(List<Item> items) {
        this.items = items;
        return self();
    }

    static List<Item> itemsOf(ItemListEntryBuilder<?> builder) {
        return builder.items;
    }
}
