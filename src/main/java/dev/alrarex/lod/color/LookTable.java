package dev.alrarex.lod.color;

/**
 * An interning table of looks. A look is either an ARGB color (literal, negative) or a handle whose
 * entry records a kind and three fields: inline values, or the offset of a packed child list in a
 * segmented pool. Equal requests always return the same handle; once the table reaches its
 * capacity, new requests fall back to an existing entry or a simpler look.
 */
public final class LookTable implements LookSource {
    public static final int BASE = 1;
    public static final int BLEND = 2;
    public static final int LERP = 3;
    /**
     * Vine layers over a base. The entry's first field is a pool offset holding the base, the
     * openness bits, then ordered (handle, coverage bits) pairs; the second field is the count.
     */
    public static final int VINE = 4;
    /** A brightness-scaled view of another look. */
    public static final int SHADE = 5;
    /** A weighted mix of non-mix components. */
    public static final int MIX = 6;

    /** Face slots of a base look. */
    public static final int FACE_TOP = 0;
    public static final int FACE_SIDE = 1;
    public static final int FACE_OVERLAY = 2;
    public static final int FACE_WATER = 3;

    /** Mix weights live on a fixed 256 grid; canonical mixes always sum to exactly this. */
    public static final int WEIGHT_TOTAL = 256;

    /** Most components one mix may hold. */
    public static final int MAX_COMPONENTS = 8;

    /** Most vine layers one look may hold. */
    public static final int MAX_VINES = 4;

    /** Negative values are literal ARGB colors; all others are table handles. */
    public static boolean isLiteral(int look) {
        return look < 0;
    }

    /**
     * The kind is part of the key, so the same fields under different kinds stay separate entries.
     */
    private record Key(int kind, int a, int b, int c) {}

    /**
     * Record equality on arrays compares references, so equals and hashCode compare the packed
     * contents instead.
     */
    private record MixKey(int[] packed, int hash) {
        static MixKey of(int[] handles, int[] weights, int count) {
            int[] packed = new int[count * 2];
            for (int i = 0; i < count; i++) {
                packed[2 * i] = handles[i];
                packed[2 * i + 1] = weights[i];
            }
            return new MixKey(packed, 31 * MIX + java.util.Arrays.hashCode(packed));
        }

        @Override public boolean equals(Object object) {
            // The hash is part of equality. Its kind seed (31 * 6 for mix, 31 * 4 for vine) keeps
            // a mix list and a vine list with identical words apart.
            return object instanceof MixKey key && key.hash == hash
                    && key.packed.length == packed.length
                    && java.util.Arrays.equals(key.packed, packed);
        }

        @Override public int hashCode() {
            return hash;
        }
    }

    private final int capacity;

    /** Interned keys to their handles. */
    private final java.util.concurrent.ConcurrentHashMap<Object, Integer> interned = new java.util.concurrent.ConcurrentHashMap<>();

    /** Entries in segments of SEGMENT handles, FIELDS words each: kind, a, b, c. */
    private volatile int[][] segments = new int[1][];

    /** Packed child lists of vine and mix entries, in segments of their own. */
    private volatile int[][] pool = new int[1][];

    /**
     * Starts at 1, so handle 0 is never assigned. Because it counts toward size, a capacity of 1
     * admits no entries.
     */
    private volatile int size = 1;
    /**
     * Written only while holding the lock.
     */
    private int poolSize;

    private static final int SEGMENT_BITS = 14;
    private static final int SEGMENT = 1 << SEGMENT_BITS;
    private static final int FIELDS = 4;

    public LookTable(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity " + capacity);
        }
        this.capacity = capacity;
        segments[0] = new int[SEGMENT * FIELDS];
        pool[0] = new int[SEGMENT];
    }

    /** Current entry count; handle 0 is reserved. */
    public int size() {
        return size;
    }

    public int capacity() {
        return capacity;
    }

    private boolean full() {
        return size() >= capacity;
    }

    /** The base look of (state, biome, face), served from a small direct-mapped cache when it fits. */
    public int base(int state, int biome, int face) {
        if (state < 0 || biome < 0 || face < 0 || face > FACE_WATER) {
            throw new IllegalArgumentException("base look " + state + "/" + biome + "/" + face);
        }
        // Cached while the values fit the packing; everything beyond goes straight to interning.
        if (state < 1 << 18 && biome < 1 << 12) {
            int key = state << 14 | biome << 2 | face;
            int slot = mixBits(key) & (BASE_CACHE - 1);
            long cell = baseCache.getAcquire(slot);
            // A stored handle is at least 1, so a cell of 0 marks an empty slot.
            if (cell != 0 && (int) (cell >>> 32) == key) {
                return (int) cell; // Low 32 bits hold the handle.
            }
            // intern never checks capacity, so base looks get an entry even when the table is
            // full.
            int handle = intern(BASE, state, biome, face, true);
            // The mask keeps the handle from sign-extending into the key half.
            baseCache.setRelease(slot, (long) key << 32 | handle & 0xFFFFFFFFL);
            return handle;
        }
        return intern(BASE, state, biome, face, true);
    }

    private static final int BASE_CACHE = 1 << 14;

    /** Cache cells: key << 32 | handle; a lost race only means resolving again. */
    private final java.util.concurrent.atomic.AtomicLongArray baseCache =
            new java.util.concurrent.atomic.AtomicLongArray(BASE_CACHE);

    private static int mixBits(int key) {
        // Multiplying spreads nearby keys apart, and the shift folds high bits into the low bits
        // that the slot mask keeps.
        int h = key * 0x9E3779B1;
        return h ^ (h >>> 15);
    }

    /** An overlay stacked on its base; a full table falls back to the base unless already interned. */
    public int blend(int base, int overlay) {
        // Overlay 0 is the empty look and adds nothing.
        if (overlay == 0) {
            return base;
        }
        return full() ? existingOr(BLEND, base, overlay, 0, base)
                : intern(BLEND, base, overlay, 0, false);
    }

    /** A crossfade from start to end, keyed by the fraction's bits. */
    public int lerp(int start, int end, float fraction) {
        // The key uses the raw float bits, so any two different bit patterns make separate
        // entries. Fractions of 1 or more are still interned.
        if (fraction <= 0 || start == end) {
            return start;
        }
        int bits = Float.floatToRawIntBits(fraction);
        return full() ? existingOr(LERP, start, end, bits, fraction < 0.5f ? start : end)
                : intern(LERP, start, end, bits, false);
    }

    /**
     * Vine layers over [base]: each of the [count] vines with its coverage, plus the [open] bits.
     * The layers are stored in the order given; a full table returns the base.
     */
    public int vine(int base, int[] vines, float[] coverages, int count, int open) {
        if (count < 1 || count > MAX_VINES) {
            throw new IllegalArgumentException("vine tint of " + count);
        }
        int[] packed = new int[2 + 2 * count];
        packed[0] = base;
        packed[1] = open;
        for (int i = 0; i < count; i++) {
            packed[2 + 2 * i] = vines[i];
            packed[3 + 2 * i] = Float.floatToRawIntBits(coverages[i]);
        }
        MixKey key = new MixKey(packed, 31 * VINE + java.util.Arrays.hashCode(packed));
        Integer existing = interned.get(key);
        if (existing != null) {
            return existing;
        }
        // The lookup comes first, so a full table still serves vines it already holds.
        if (full()) {
            return base;
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have appended the same key
            // since the first lookup.
            existing = interned.get(key);
            if (existing != null) {
                return existing;
            }
            int offset = appendPool(packed);
            int handle = append(VINE, offset, count, 0);
            // The handle is put in the map only after its entry and pool words are written.
            interned.put(key, handle);
            return handle;
        }
    }

    /** A brightness-scaled view of another look, keyed by the factor's bits. */
    public int shade(int handle, float factor) {
        if (factor == 1.0f || handle == 0) {
            return handle;
        }
        int bits = Float.floatToRawIntBits(factor);
        // When full, an existing entry is returned if there is one; otherwise the unshaded handle.
        return full() ? existingOr(SHADE, handle, 0, bits, handle)
                : intern(SHADE, handle, 0, bits, false);
    }

    /**
     * A weighted mix. [handles] are ascending and non-MIX, [weights] positive and summing to
     * {@link #WEIGHT_TOTAL}. One component returns it bare; a full table returns the heaviest
     * component's handle.
     */
    public int mix(int[] handles, int[] weights, int count) {
        if (count < 1 || count > MAX_COMPONENTS) {
            throw new IllegalArgumentException("mix of " + count);
        }
        int sum = 0;
        int heaviest = 0;
        for (int i = 0; i < count; i++) {
            // Strictly ascending handles also rule out duplicate components.
            if (weights[i] <= 0 || i > 0 && handles[i] <= handles[i - 1] || kind(handles[i]) == MIX) {
                throw new IllegalArgumentException("mix components must be ascending non-mix "
                        + "handles with positive weights");
            }
            sum += weights[i];
            // Equal weights keep the earlier, lower handle as the full-table fallback.
            if (weights[i] > weights[heaviest]) {
                heaviest = i;
            }
        }
        if (sum != WEIGHT_TOTAL) {
            throw new IllegalArgumentException("mix weights sum to " + sum);
        }
        if (count == 1) {
            return handles[0];
        }
        MixKey key = MixKey.of(handles, weights, count);
        Integer existing = interned.get(key);
        if (existing != null) {
            return existing;
        }
        if (full()) {
            return handles[heaviest];
        }
        synchronized (this) {
            existing = interned.get(key);
            if (existing != null) {
                return existing;
            }
            int offset = appendPool(key.packed);
            int handle = append(MIX, offset, count, 0);
            interned.put(key, handle);
            return handle;
        }
    }

    /** Looks up an interned entry without inserting one. */
    private int existingOr(int kind, int a, int b, int c, int fallback) {
        Integer existing = interned.get(new Key(kind, a, b, c));
        return existing != null ? existing : fallback;
    }

    private int intern(int kind, int a, int b, int c, boolean always) {
        Key key = new Key(kind, a, b, c);
        Integer existing = interned.get(key);
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            existing = interned.get(key);
            if (existing != null) {
                return existing;
            }
            int handle = append(kind, a, b, c);
            interned.put(key, handle);
            return handle;
        }
    }

    private int append(int kind, int a, int b, int c) {
        int handle = size;
        // Handle 20000 lands in segment 1, slot 3616, words 14464 to 14467.
        int segment = handle >>> SEGMENT_BITS;
        int[][] current = segments;
        if (segment >= current.length) {
            int[][] grown = java.util.Arrays.copyOf(current, current.length * 2);
            for (int i = current.length; i < grown.length; i++) {
                grown[i] = new int[SEGMENT * FIELDS];
            }
            current = grown;
            segments = grown;
        }
        int base = (handle & SEGMENT - 1) * FIELDS;
        int[] entries = current[segment];
        entries[base] = kind;
        entries[base + 1] = a;
        entries[base + 2] = b;
        entries[base + 3] = c;
        // size advances only after all four fields are written.
        size = handle + 1;
        return handle;
    }

    // Holding lock
    private int appendPool(int[] packed) {
        int offset = poolSize;
        // An entry never straddles a pool segment; it starts the next one instead.
        if ((offset & SEGMENT - 1) + packed.length > SEGMENT) {
            offset = ((offset >>> SEGMENT_BITS) + 1) << SEGMENT_BITS;
        }
        int segment = offset >>> SEGMENT_BITS;
        int[][] current = pool;
        if (segment >= current.length) {
            int[][] grown = java.util.Arrays.copyOf(current, current.length * 2);
            for (int i = current.length; i < grown.length; i++) {
                grown[i] = new int[SEGMENT];
            }
            current = grown;
            pool = grown;
        }
        System.arraycopy(packed, 0, current[segment], offset & SEGMENT - 1, packed.length);
        poolSize = offset + packed.length;
        return offset;
    }

    private int field(int handle, int field) {
        if (handle <= 0) { // 0 is reserved and negatives are literals: neither has an entry.
            return 0;
        }
        return segments[handle >>> SEGMENT_BITS][(handle & SEGMENT - 1) * FIELDS + field];
    }

    @Override public int kind(int handle) {
        return field(handle, 0);
    }

    @Override public int a(int handle) {
        return field(handle, 1);
    }

    @Override public int b(int handle) {
        return field(handle, 2);
    }

    @Override public int c(int handle) {
        return field(handle, 3);
    }

    @Override public int mixCount(int handle) {
        // A mix entry keeps its component count in field b and its pool offset in field a.
        return kind(handle) == MIX ? b(handle) : 0;
    }

    @Override public int vineCount(int handle) {
        return kind(handle) == VINE ? b(handle) : 0;
    }

    @Override public int vineBase(int handle) {
        // Valid only for VINE handles; the pool holds the base, the openness bits, then pairs of
        // handle and coverage bits.
        return poolWord(a(handle));
    }

    @Override public int vineOpen(int handle) {
        return poolWord(a(handle) + 1);
    }

    @Override public int vineHandle(int handle, int column) {
        return poolWord(a(handle) + 2 + 2 * column);
    }

    @Override public float vineCoverage(int handle, int column) {
        return Float.intBitsToFloat(poolWord(a(handle) + 3 + 2 * column));
    }

    private int poolWord(int offset) {
        return pool[offset >>> SEGMENT_BITS][offset & SEGMENT - 1];
    }

    @Override public int mixHandle(int handle, int component) {
        // Mix lists are pairs of (handle, weight), starting at the offset in field a.
        int offset = a(handle) + 2 * component;
        return pool[offset >>> SEGMENT_BITS][offset & SEGMENT - 1];
    }

    @Override public int mixWeight(int handle, int component) {
        int offset = a(handle) + 2 * component + 1;
        return pool[offset >>> SEGMENT_BITS][offset & SEGMENT - 1];
    }
}
