// Stand-in for Minecraft's SimpleBitStorage: fixed-width values packed into longs, none spanning two longs.
package net.minecraft.util;

public final class SimpleBitStorage {
    private final int bits;
    private final int valuesPerLong;
    private final long mask;
    private final long[] data;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    /** Wraps raw data, which must be exactly as long as the size needs; null allocates it. */
    public SimpleBitStorage(int bits, int size, long[] raw) {
        if (bits < 1 || bits > 32) {
            throw new IllegalArgumentException("Bits out of range: " + bits);
        }
        this.bits = bits;
        this.valuesPerLong = 64 / bits;
        this.mask = (1L << bits) - 1;
        int longs = (size + valuesPerLong - 1) / valuesPerLong;
        if (raw != null && raw.length != longs) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + raw.length + " but expected: " + longs);
        }
        this.data = raw != null ? raw : new long[longs];
    }

    public int get(int index) {
        return (int) (data[index / valuesPerLong] >>> (index % valuesPerLong) * bits & mask);
    }

    public void set(int index, int value) {
        int cell = index / valuesPerLong;
        int shift = index % valuesPerLong * bits;
        data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }
}
