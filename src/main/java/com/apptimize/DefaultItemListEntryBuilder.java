/*
 * Concrete builder whose self() returns this, so chained calls keep its type; build() hands the
 * builder to ItemListEntry.
 */
package com.apptimize;

/**
 * The plain {@link ItemListEntryBuilder}.
 */
class DefaultItemListEntryBuilder extends ItemListEntryBuilder<DefaultItemListEntryBuilder> {
    DefaultItemListEntryBuilder(Object unused) {
    }

    @Override
    protected DefaultItemListEntryBuilder self() {
        return this;
    }

    @Override
    public ItemListEntry build() {
        return new ItemListEntry(this);
    }
}
