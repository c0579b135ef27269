/*
 * Maps a timestamp to one of 4096 long slots by its low 12 bits, so timestamps 5 and 4101 share
 * slot 5. takeSlot atomically reads the slot and resets it to -1; a slot never set reads 0.
 */
package com.pelnevia.playerlib.decoder;

import java.util.concurrent.atomic.AtomicLongArray;

public class LongSlotTable {

    private static final int TAG_COUNT = 4096;

    private final AtomicLongArray slots = new AtomicLongArray(TAG_COUNT);

    public long takeSlot(final long timestamp) {
        int idx = (int)(timestamp & (TAG_COUNT - 1));
        return slots.getAndSet(idx, -1);
    }

    public void putSlot(final long timestamp, final long value) {
        int idx = (int)(timestamp & (TAG_COUNT - 1));
        slots.set(idx, value);
    }
}
