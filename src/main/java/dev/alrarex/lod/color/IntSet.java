package dev.alrarex.lod.color;

/** Minimal int set backed by an {@link IntIntMap}. */
public final class IntSet {
    private final IntIntMap map;

    public IntSet(int expected) {
        this.map = new IntIntMap(expected);
    }

    /** Inserts; false when already present. */
    public boolean add(int value) {
        // A stored value of 1 marks presence, and 0 is the default for absent keys.
        if (map.get(value, 0) != 0) {
            return false;
        }
        map.put(value, 1);
        return true;
    }

    public boolean contains(int value) {
        return map.get(value, 0) != 0;
    }

    public int size() {
        return map.size();
    }

    public int[] toArray() {
        // No order is promised; writeClosure sorts the result itself.
        return map.keys();
    }
}
