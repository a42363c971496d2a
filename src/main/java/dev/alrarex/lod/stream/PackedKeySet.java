/*
 * Keeps a set of long keys in an open-addressing table with linear probing, and Residency uses it
 * for packed-key membership. A removed slot becomes a DELETED tombstone so probe chains stay
 * unbroken. size counts FULL slots and used counts every non-FREE slot. add keeps used at no more
 * than half the capacity, which leaves a FREE slot to end each probe.
 */
package dev.alrarex.lod.stream;

import java.util.Arrays;

final class PackedKeySet {
    private static final byte FREE = 0;
    private static final byte FULL = 1;
    private static final byte DELETED = 2;

    private long[] keys = new long[1024];
    private byte[] states = new byte[1024];
    private int size;
    private int used;

    boolean contains(long key) {
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        while (true) {
            byte state = states[slot];
            if (state == FREE) {
                return false;
            }
            if (state == FULL && keys[slot] == key) {
                return true;
            }
            slot = (slot + 1) & mask;
        }
    }

    void add(long key) {
        if (contains(key)) {
            return;
        }
        // Rebuilds before the non-FREE count would pass half the table. The capacity doubles only
        // when there are many live keys; otherwise the rebuild keeps the same size and just drops
        // tombstones. With 1024 slots, 300 keys give 1216 > 1024, so the table grows to 2048; 100
        // keys give 416, so it stays at 1024.
        if (2 * (used + 1) > keys.length) {
            rehash(size * 4 + 16 > keys.length ? keys.length * 2 : keys.length);
        }
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        while (true) {
            byte state = states[slot];
            if (state != FULL) {
                if (state == FREE) {
                    used++;
                }
                states[slot] = FULL;
                keys[slot] = key;
                size++;
                return;
            }
            slot = (slot + 1) & mask;
        }
    }

    void remove(long key) {
        int mask = keys.length - 1;
        int slot = hash(key) & mask;
        while (true) {
            byte state = states[slot];
            if (state == FREE) {
                return;
            }
            if (state == FULL && keys[slot] == key) {
                states[slot] = DELETED;
                size--;
                return;
            }
            slot = (slot + 1) & mask;
        }
    }

    int size() {
        return size;
    }

    private void rehash(int capacity) {
        long[] oldKeys = keys;
        byte[] oldStates = states;
        keys = new long[capacity];
        states = new byte[capacity];
        size = 0;
        used = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] == FULL) {
                add(oldKeys[i]);
            }
        }
    }

    void clear() {
        Arrays.fill(states, FREE);
        size = 0;
        used = 0;
    }

    /**
     * Multiplying by an odd constant pushes low bits upward, and the XOR folds the high half back
     * into the low bits that the power-of-two mask keeps.
     */
    private static int hash(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }
}
