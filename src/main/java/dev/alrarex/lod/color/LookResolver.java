/*
 * Turns look handles into ARGB colours by walking each definition from a LookSource. Base looks
 * are coloured by the caller's Bases. The other kinds resolve their parts at the same column and
 * combine them with Argb math. Two per-handle caches share the work: flags records whether a look
 * depends on the column, and colors holds the results of looks that do not, so recursion through
 * resolve reuses cached parts. resolveCell samples a whole cell for looks that do vary.
 */
package dev.alrarex.lod.color;

/**
 * Evaluates look handles into ARGB colours, memoising looks that do not depend on position.
 */
public final class LookResolver {
    /**
     * Default returned by both maps for a handle that has no entry yet.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    private static final int FLAG_FIXED = 0;
    private static final int FLAG_POSITIONAL = 1;

    private final LookSource source;
    private final Bases bases;
    private final IntIntMap colors = new IntIntMap(1024);
    private final IntIntMap flags = new IntIntMap(1024);
    /**
     * Upper bound on the taps per axis when a positional look is averaged over a cell.
     */
    static final int SAMPLES = 4;

    public LookResolver(LookSource source, Bases bases) {
        this.source = source;
        this.bases = bases;
    }

    /** Resolves {@code handle} at a column (cached unless the look is position-dependent). */
    public int resolve(int handle, int x, int z) {
        // Handle 0 therefore yields colour 0. Its zero alpha makes Argb.blend return the base
        // unchanged when it is used as an overlay.
        if (handle <= 0) {
            return handle; // non-positive handles pass through unchanged
        }
        boolean positional = this.positional(handle);
        if (!positional) {
            int cached = this.colors.get(handle, UNKNOWN);
            if (cached != UNKNOWN) {
                return cached;
            }
        }
        // Positional looks are recomputed on every call because their colour can differ from
        // column to column.
        int color = this.compute(handle, x, z);
        if (!positional) {
            this.colors.put(handle, color);
        }
        return color;
    }

    /**
     * Resolves {@code handle} over the cell at {@code (x0, z0)} spanning {@code cell} columns.
     * A position-dependent look either averages up to {@link #SAMPLES} x {@link #SAMPLES} grid taps,
     * or takes the centre column when {@code centred} is set.
     */
    public int resolveCell(int handle, int x0, int z0, int cell, boolean centred) {
        if (handle <= 0) {
            return handle;
        }
        if (!this.positional(handle)) {
            // Position does not matter here, so the cached colour is returned.
            return this.resolve(handle, x0, z0);
        }
        if (cell <= 1 || centred) {
            return this.resolve(handle, x0 + cell / 2, z0 + cell / 2);
        }
        // Cell 16 gives k = 4 and step 4, tapping offsets 2, 6, 10 and 14 on each axis. Cell 3
        // gives k = 3 and step 1, tapping offsets 0, 1 and 2.
        int k = Math.min(cell, SAMPLES);
        int step = cell / k;
        long a = 0L;
        long r = 0L;
        long g = 0L;
        long b = 0L;
        for (int j = 0; j < k; j++) {
            for (int i = 0; i < k; i++) {
                int color = this.resolve(handle, x0 + i * step + step / 2, z0 + j * step + step / 2);
                a += color >>> 24;
                r += (color >>> 16) & 255;
                g += (color >>> 8) & 255;
                b += color & 255;
            }
        }
        // Adding half of n before dividing rounds each channel's mean half up, alpha included.
        int n = k * k;
        int half = n / 2;
        return (int) ((a + half) / n) << 24 | (int) ((r + half) / n) << 16 | (int) ((g + half) / n) << 8 | (int) ((b + half) / n);
    }

    /** Whether the look's colour depends on the column position. */
    public boolean positional(int handle) {
        if (handle <= 0) {
            return false;
        }
        // Memoised per handle. A look's flag follows from its parts, so each part's flag is
        // computed once and shared.
        int flag = this.flags.get(handle, UNKNOWN);
        if (flag != UNKNOWN) {
            return flag == FLAG_POSITIONAL;
        }

        boolean positional =
            switch (this.source.kind(handle)) {
                // For a base look, a, b and c are the state, biome and face that the codec writes
                // and the caller's Bases interprets.
                case 1 -> this.bases.positional(
                    this.source.a(handle),
                    this.source.b(handle),
                    this.source.c(handle)
                );

                case 2, 3 -> this.positional(this.source.a(handle)) || this.positional(
                    this.source.b(handle)
                );

                case 5 -> this.positional(this.source.a(handle));

                case 6 -> {
                    boolean any = false;
                    // The loop stops at the first positional part, since one is enough.
                    for (int i = 0, n = this.source.mixCount(handle); i < n && !any; i++) {
                        any = this.positional(this.source.mixHandle(handle, i));
                    }
                    yield any; // mix weights are static per look: a fixed-weight sum is area-invariant
                }

                case 4 -> {
                    boolean any = this.positional(this.source.vineBase(handle));
                    for (int i = 0, n = this.source.vineCount(handle); i < n && !any; i++) {
                        any = this.positional(this.source.vineHandle(handle, i));
                    }
                    yield any;
                }

                default -> throw new IllegalArgumentException("unknown look " + handle);
            };

        this.flags.put(handle, positional ? FLAG_POSITIONAL : FLAG_FIXED);
        return positional;
    }

    private int compute(int handle, int x, int z) {
        // Kinds follow the numbering on LookSource. Children are resolved through resolve, so
        // their cached colours are reused.
        return switch (this.source.kind(handle)) {
            case 1 -> this.bases.color(
                this.source.a(handle),
                this.source.b(handle),
                this.source.c(handle),
                x,
                z
            );

            case 2 -> Argb.blend(
                this.resolve(this.source.a(handle), x, z),
                this.resolve(this.source.b(handle), x, z)
            );

            // c holds a float's raw bits: the interpolation factor here, and the shade factor
            // below.
            case 3 -> Argb.lerp(
                this.resolve(this.source.a(handle), x, z),
                this.resolve(this.source.b(handle), x, z),
                Float.intBitsToFloat(this.source.c(handle))
            );

            case 5 -> Argb.shade(
                this.resolve(this.source.a(handle), x, z),
                Float.intBitsToFloat(this.source.c(handle))
            );

            case 6 -> this.mix(handle, x, z);

            case 4 -> this.vine(handle, x, z);

            default -> throw new IllegalArgumentException("unknown look " + handle);
        };
    }

    private int vine(int handle, int x, int z) {
        int n = this.source.vineCount(handle);
        // The vine looks and the base are all resolved at the same column, then Argb.vineTint
        // weights each vine by its coverage and alpha.
        int[] colors = new int[n];
        float[] coverages = new float[n];
        for (int i = 0; i < n; i++) {
            colors[i] = this.resolve(this.source.vineHandle(handle, i), x, z);
            coverages[i] = this.source.vineCoverage(handle, i);
        }
        return Argb.vineTint(
            this.resolve(this.source.vineBase(handle), x, z),
            colors,
            coverages,
            n,
            this.source.vineOpen(handle)
        );
    }

    private int mix(int handle, int x, int z) {
        long a = 0;
        long r = 0;
        long g = 0;
        long b = 0;

        for (int i = 0, n = this.source.mixCount(handle); i < n; i++) {
            int color = this.resolve(this.source.mixHandle(handle, i), x, z);
            int w = this.source.mixWeight(handle, i);
            a += (long) w * (color >>> 24);
            r += (long) w * ((color >>> 16) & 255);
            g += (long) w * ((color >>> 8) & 255);
            b += (long) w * (color & 255);
        }

        // The weighted sums are divided by a fixed 256, the sum the codec requires on read. For
        // example, weights 192 and 64 over reds 200 and 40 give (38400 + 2560 + 128) / 256 = 160.
        int total = 256;
        int half = total / 2;
        return (int) ((a + half) / total) << 24
            | (int) ((r + half) / total) << 16
            | (int) ((g + half) / total) << 8
            | (int) ((b + half) / total);
    }

    /** Evaluates raw state/biome bases; the resolver owns the recursion and the caches. */
    public interface Bases {
        /**
         * If this returns false, resolve caches the colour from the first column it is asked about
         * and returns it for every column. So it must report true whenever color varies with x and
         * z.
         */
        boolean positional(int state, int biome, int face);

        int color(int state, int biome, int face, int x, int z);
    }
}
