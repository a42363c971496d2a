/*
 * Stores look definitions pushed in through the codec's sink callbacks and answers LookSource
 * queries about them. Each handle maps through index to a slot whose four ints in fields hold the
 * kind and three operands. Mix and vine entries put their component lists in pool, keeping the
 * pool offset in a and the count in b. Each sink method rejects a definition that references a
 * handle not yet defined, so dependencies must arrive first; handle 0 never needs a definition.
 * Redefining a handle overwrites its slot in place.
 */
package dev.alrarex.lod.color;

import java.util.Arrays;

// Look definitions received through the codec, stored in a flat table keyed by handle.
public final class ReceivedLooks implements LookSource, LookCodec.Sink {
    private final IntIntMap index = new IntIntMap(4096);
    private int[] fields = new int[4096]; // 4 ints per entry: kind, a, b, c
    // Mix components and vine column lists do not fit the 4-int layout and live here instead.
    private int[] pool = new int[1024];
    private int size;
    private int poolSize;
    /**
     * Caps the number of distinct handles; redefining an existing handle does not count against
     * it.
     */
    private final int limit;

    public ReceivedLooks(int limit) {
        this.limit = limit;
    }

    public int size() {
        return size;
    }

    public boolean defined(int handle) {
        // Handle 0 always counts as defined even though it has no slot.
        return handle == 0 || index.get(handle, -1) >= 0;
    }

    @Override
    public void base(int handle, int state, int biome, int face) {
        store(handle, 1, state, biome, face);
    }

    @Override
    public void composite(int handle, int kind, int a, int b, int c) {
        require(a);
        // For kind 5, b is stored without being checked as a handle.
        if (kind != 5) require(b);
        store(handle, kind, a, b, c);
    }

    @Override
    public void mix(int handle, int[] handles, int[] weights, int count) {
        // A mix may not contain another mix.
        for (int i = 0; i < count; i++) {
            require(handles[i]);
            // A component of handle 0 reads kind 0 here, so it passes this check.
            if (kind(handles[i]) == 6) {
                throw new IllegalArgumentException("mix of a mix");
            }
        }
        // Growth is at least doubling, or exactly the needed size if a single mix needs more than
        // that.
        if (poolSize + 2 * count > pool.length) pool = Arrays.copyOf(pool, Math.max(pool.length * 2, poolSize + 2 * count));
        int offset = poolSize;
        for (int i = 0; i < count; i++) {
            pool[poolSize++] = handles[i];
            pool[poolSize++] = weights[i];
        }
        store(handle, 6, offset, count, 0);
    }

    @Override
    public void vine(int handle, int base, int open, int[] vines, float[] coverages, int count) {
        require(base);
        for (int i = 0; i < count; i++) require(vines[i]);
        // A vine entry takes two header ints plus two per column, so three columns need 8 ints.
        if (poolSize + 2 + 2 * count > pool.length) {
            pool = Arrays.copyOf(pool, Math.max(pool.length * 2, poolSize + 2 + 2 * count));
        }
        int offset = poolSize;
        pool[poolSize++] = base;
        pool[poolSize++] = open;
        for (int i = 0; i < count; i++) {
            pool[poolSize++] = vines[i];
            // Coverage is kept as raw float bits so it fits the int pool; vineCoverage converts it
            // back.
            pool[poolSize++] = Float.floatToRawIntBits(coverages[i]);
        }
        store(handle, 4, offset, count, 0);
    }

    private void require(int handle) {
        if (!defined(handle)) {
            throw new IllegalArgumentException("look " + handle + " used before its definition");
        }
    }

    private void store(int handle, int kind, int a, int b, int c) {
        int existing = index.get(handle, -1);
        int slot;
        if (existing >= 0) {
            slot = existing;
        } else {
            // The limit is only checked when a new slot is allocated.
            if (size >= limit) throw new IllegalStateException("more than " + limit + " look definitions");
            slot = size++;
            // size has already been incremented, so this tests room for the new slot; doubling is
            // enough because only one entry is added at a time.
            if (4 * size > fields.length) fields = java.util.Arrays.copyOf(fields, fields.length * 2);
            index.put(handle, slot);
        }
        fields[4 * slot] = kind;
        fields[4 * slot + 1] = a;
        fields[4 * slot + 2] = b;
        fields[4 * slot + 3] = c;
    }

    private int field(int handle, int field) {
        if (handle == 0) return 0; // handle 0 is the empty look and has no entry
        int slot = index.get(handle, -1);
        if (slot < 0) throw new IllegalArgumentException("unknown look " + handle);
        return fields[4 * slot + field];
    }

    @Override public int kind(int handle) { return field(handle, 0); }
    @Override public int a(int handle) { return field(handle, 1); }
    @Override public int b(int handle) { return field(handle, 2); }
    @Override public int c(int handle) { return field(handle, 3); }

    /**
     * Any non-mix kind, including handle 0, reports zero components.
     */
    @Override public int mixCount(int handle) { return kind(handle) == 6 ? b(handle) : 0; }
    /**
     * No kind check is done here, so callers should pass a mix handle and a component below
     * mixCount.
     */
    @Override public int mixHandle(int handle, int component) { return pool[a(handle) + 2 * component]; }
    @Override public int mixWeight(int handle, int component) { return pool[a(handle) + 2 * component + 1]; }

    @Override public int vineCount(int handle) { return kind(handle) == 4 ? b(handle) : 0; }
    @Override public int vineBase(int handle) { return pool[a(handle)]; }
    @Override public int vineOpen(int handle) { return pool[a(handle) + 1]; }
    /**
     * Columns start after the two header ints, so column 1 sits at a+4 and its coverage at a+5.
     */
    @Override public int vineHandle(int handle, int column) { return pool[a(handle) + 2 + 2 * column]; }
    @Override public float vineCoverage(int handle, int column) { return Float.intBitsToFloat(pool[a(handle) + 3 + 2 * column]); }
}
