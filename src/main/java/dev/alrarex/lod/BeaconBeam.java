package dev.alrarex.lod;

import java.util.Arrays;

/**
 * A beacon beam: its beacon's position and the colored segments stacked above it.
 */
public final class BeaconBeam {
    /** How far the top segment reaches above its own start. */
    public static final int TOP_SEGMENT_HEIGHT = 2048;
    /** Segments kept per beam; the top segment is always among them. */
    public static final int MAX_SEGMENTS = 8;
    /** The highest start a segment may have above the beacon. */
    public static final int MAX_START = 4063;

    private final int x;
    private final int y;
    private final int z;
    private final int[] colors;
    /** Block height of each segment from the beacon, strictly increasing. */
    private final int[] starts;

    /** @throws IllegalArgumentException when the segments do not form one beam */
    public BeaconBeam(int x, int y, int z, int[] colors, int[] starts) {
        // Rejecting an empty beam guarantees capped is at least 1, so the top-segment writes at
        // capped - 1 stay in range.
        if (colors.length == 0 || colors.length != starts.length) {
            throw new IllegalArgumentException(
                    "A beam needs one start per segment and at least one segment");

        }
        if (starts[0] != 0) {
            throw new IllegalArgumentException(
                    "The first segment starts at the beacon: " + starts[0]);

        }
        for (int segment = 1; segment < starts.length; segment++) {
            // Together with starts[0] == 0, every start lies in 0..MAX_START and is strictly
            // increasing.
            if (starts[segment] <= starts[segment - 1] || starts[segment] > MAX_START) {
                throw new IllegalArgumentException(
                        "Segment starts must increase within " + MAX_START
                                + ": " + Arrays.toString(starts));

            }
        }

        this.x = x;
        this.y = y;
        this.z = z;
        // Beyond the cap, the segments just below the top are dropped; the top segment is kept.
        int capped = Math.min(colors.length, MAX_SEGMENTS);
        this.colors = new int[capped];
        this.starts = new int[capped];
        // Copies all but the last kept slot, which takes the input's top segment. With 10
        // segments, 0..6 and 9 are kept and 7 and 8 dropped; starts stay increasing.
        for (int segment = 0; segment < capped - 1; segment++) {
            // Forcing alpha to 0xff means inputs differing only in alpha produce equal beams and
            // equal hashes.
            this.colors[segment] = colors[segment] | 0xff000000;
            this.starts[segment] = starts[segment];

        }
        this.colors[capped - 1] = colors[colors.length - 1] | 0xff000000;
        this.starts[capped - 1] = starts[starts.length - 1];

    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int segments() {
        return colors.length;
    }

    /** The segment's color, with full alpha. */
    public int color(int segment) {
        return colors[segment];
    }

    public int start(int segment) {
        return starts[segment];
    }

    /** The color of the top segment. */
    public int topColor() {
        return colors[colors.length - 1];
    }

    /** The y one {@link #TOP_SEGMENT_HEIGHT} above the top segment's start. */
    public int topY() {
        // For y = 64 and a top start of 100 this is 64 + 100 + 2048 = 2212. The top can reach
        // MAX_START + 2048 = 6111 above the beacon.
        return y + starts[starts.length - 1] + TOP_SEGMENT_HEIGHT;
    }

    /** Whether the beacon is inside the area [minX, maxX) x [minZ, maxZ). */
    public boolean inside(int minX, int minZ, int maxX, int maxZ) {
        return x >= minX && x < maxX
                && z >= minZ && z < maxZ;
    }

    /**
     * Orders by x, then z, then y. It returns 0 exactly when samePosition holds, which lets
     * BeaconBeams sort and deduplicate by position.
     */
    static int compare(BeaconBeam a, BeaconBeam b) {
        if (a.x != b.x) {
            return Integer.compare(a.x, b.x);
        }
        if (a.z != b.z) {
            return Integer.compare(a.z, b.z);
        }
        return Integer.compare(a.y, b.y);
    }

    /** Whether both beams come from the same beacon block. */
    public boolean samePosition(BeaconBeam other) {
        return x == other.x && y == other.y && z == other.z;
    }

    public long hash() {
        // x fills the low 32 bits and z the high 32. Every field equals compares is mixed in, so
        // equal beams hash equally.
        long h = mix(0x632be59bd9b4e019L
                ^ ((x & 0xffff_ffffL) | ((long) z << 32)));
        h = mix(h ^ (y & 0xffff_ffffL) ^ ((long) colors.length << 32));
        for (int segment = 0; segment < colors.length; segment++) {
            h = mix(h ^ (colors[segment] & 0xffff_ffffL) ^ ((long) starts[segment] << 32));

        }
        return h;
    }

    /**
     * An xor-shift and a multiply by an odd constant are each invertible, so distinct inputs never
     * collide here.
     */
    static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeaconBeam other
                && samePosition(other)
                && Arrays.equals(colors, other.colors)
                && Arrays.equals(starts, other.starts);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(hash());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("beam ")
                .append(x).append(',').append(y).append(',').append(z);
        for (int segment = 0; segment < colors.length; segment++) {
            // Alpha is masked off, since every stored color has it set to 0xff.
            text.append(segment == 0 ? " [" : ", ")
                    .append('+').append(starts[segment]).append(' ')
                    .append(String.format("%06X", colors[segment] & 0xff_ffff));

        }
        return text.append(']').toString();
    }
}
