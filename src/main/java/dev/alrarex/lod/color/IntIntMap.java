package dev.alrarex.lod.color;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

/** Int-to-int map; an absent key reads as the default the caller passes, so any value can be stored. */
final class IntIntMap {
    private final Int2IntOpenHashMap map;

    IntIntMap(int expectedSize) {
        this.map = new Int2IntOpenHashMap(expectedSize);
    }

    int get(int key, int defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    /** Inserts or overwrites. */
    void put(int key, int value) {
        map.put(key, value);
    }

    int size() {
        return map.size();
    }

    /** A fresh array of every key, in no particular order. */
    int[] keys() {
        return map.keySet().toIntArray();
    }
}
