package dev.alrarex.lod.stream;

import java.util.Arrays;

/**
 * Owner-thread memo of int values keyed by packed world column, reset per burst; open addressing
 * over stamp-tagged slots.
 */
final class CoverMemo {
    /**
     * Integer.MIN_VALUE cannot be stored as a real value, since get would report it as missing.
     */
    static final int ABSENT = Integer.MIN_VALUE;

    private long[] keys = new long[1024];
    private int[] values = new int[1024];
    private int[] stamps = new int[1024];
    private int stamp = 1;
    private int size;

    /** Invalidates every slot in O(1) by advancing the generation stamp. */
    void clear() {
        // Before the stamp overflows, all stamps are zeroed and counting restarts at 1. Zero is
        // never a live stamp, so zeroed slots read as empty and stale slots cannot revive.
        if (++stamp == Integer.MAX_VALUE) {
            Arrays.fill(stamps, 0);
            stamp = 1;
        }
        size = 0;
    }

    /** The memoized value for a packed world column, or {@link #ABSENT}. */
    int get(long key) {
        // Lengths stay powers of two, so the mask replaces modulo. At most half the slots are
        // live, so probing always reaches a free slot and stops.
        int mask = keys.length - 1;
        for (int slot = hash(key) & mask; stamps[slot] == stamp; slot = (slot + 1) & mask) {
            if (keys[slot] == key) return values[slot];
        }
        return ABSENT;
    }

    void put(long key, int value) {
        // Growth happens before probing, for example on the 513th insert into 1024 slots, since 2
        // × 513 > 1024.
        if (2 * (size + 1) > keys.length) grow();
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        for (; ; slot = (slot + 1) & mask) {
            if (stamps[slot] != stamp) {
                stamps[slot] = stamp;
                keys[slot] = key;
                values[slot] = value;
                size++;
                return;
            }
            if (keys[slot] == key) {
                values[slot] = value;
                return;
            }
        }
    }

    private void grow() {
        long[] oldKeys = keys;
        int[] oldValues = values;
        int[] oldStamps = stamps;
        // Only slots carrying the old live stamp are reinserted. The new arrays start zeroed under
        // stamp 1.
        int oldStamp = stamp;
        keys = new long[oldKeys.length * 2];
        values = new int[oldKeys.length * 2];
        stamps = new int[oldKeys.length * 2];
        stamp = 1;
        size = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStamps[i] == oldStamp) put(oldKeys[i], oldValues[i]);
        }
    }

    private static int hash(long key) {
        // Folds the high half into the low half, because the mask keeps only low bits.
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }
}
