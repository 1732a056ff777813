/*
 * Holds a bucket range as two ints, with the start included and the end excluded, so a range from
 * 3 to 7 covers buckets 3, 4, 5 and 6.
 */
package com.apptimize;

/**
 * A range of buckets, the start included and the end excluded.
 */
public class IndexRange {
    private final int start;
    private final int end;

    IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
