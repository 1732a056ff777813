/*
 * Fixed-capacity buffer where each add overwrites the oldest slot once the array is full. snapshot
 * returns the stored items oldest first, and drain takes a snapshot and then empties the buffer.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T>
{
    /** Opaque guard; always false. */
    static boolean guard;

    private Object[] items;

    private int writeIndex;
    /**
     * Set once writeIndex first wraps; afterwards every slot holds an item.
     */
    private boolean full;

    public RingBuffer(int bufferSize)
    {
        full = false;
        writeIndex = 0;
        items = new Object[bufferSize];
    }

    public synchronized void add(T item)
    {
        items[writeIndex] = item;
        writeIndex++;
        if (writeIndex == items.length) {
            full = true;
            writeIndex = 0;
        }
    }

    // Returns the items oldest first; once wrapped, reads from writeIndex around to writeIndex - 1
    public synchronized ArrayList<T> snapshot() {
        boolean BRK = guard;
        ArrayList<T> result = new ArrayList<T>();
        // Not wrapped: slots 0 to writeIndex - 1 are in order. Full with writeIndex 0: the whole
        // array is already oldest first.
        if (!full || writeIndex == 0) {
            int limit = (full ? items.length : writeIndex);
            int i = 0;
            while (i != limit) {
                result.add((T)items[i]);
                i++;
                if (BRK) {
                    break;
                }
            }
            if (!BRK) {
                return result;
            }
        }
        // Wrapped case: capacity 4 after 6 adds leaves writeIndex 2, so slots 2 and 3 are read,
        // then 0, and slot 1 is added last, giving oldest first.
        int i = writeIndex;
        while (i != writeIndex - 1) {
            if (i == items.length) {
                i = 0;
                if (i == writeIndex - 1 && !BRK) break;
            }
            result.add((T)items[i]);
            i++;
            if (BRK) {
                break;
            }
        }
        result.add((T)items[writeIndex - 1]);
        return result;
    }

    private synchronized void reset() {
        // Only the index and flag are reset, so the next snapshot ignores earlier slots.
        this.writeIndex = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> out = snapshot();
        reset();
        return out;
    }
}
