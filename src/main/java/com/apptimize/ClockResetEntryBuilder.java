/*
 * Fluent builder for ClockResetEntry; both times default to 0 when unset, and build passes this
 * builder to the entry constructor, which copies the values out of it.
 */
package com.apptimize;

/**
 * Builds a {@link ClockResetEntry}.
 */
class ClockResetEntryBuilder extends EntryBuilder<ClockResetEntry, ClockResetEntryBuilder> {
    long previousTime;
    long newTime;

    public ClockResetEntryBuilder setPreviousTime(long previousTime) {
        this.previousTime = previousTime;
        return this;
    }

    public ClockResetEntryBuilder setNewTime(long newTime) {
        this.newTime = newTime;
        return this;
    }

    @Override
    protected ClockResetEntryBuilder self() {
        return this;
    }

    @Override
    public ClockResetEntry build() {
        return new ClockResetEntry(this);
    }
}
