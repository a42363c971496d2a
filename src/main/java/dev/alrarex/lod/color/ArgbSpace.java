/*
 * Plugs the 8-bit ARGB channel math into the ColorSpace interface as one shared instance. Each
 * colour operation forwards to Argb, and visibility and opacity are read and set through the top
 * alpha byte. mean() hands out a fresh mutable accumulator on each call, so separate averages
 * never share sums.
 */
package dev.alrarex.lod.color;

/** {@link ColorSpace#ARGB}: 8-bit-per-channel colours where alpha is the look coverage. */
final class ArgbSpace implements ColorSpace {
    static final ArgbSpace INSTANCE = new ArgbSpace();

    private ArgbSpace() {}

    @Override
    public int blend(int base, int overlay) {
        return Argb.blend(base, overlay);
    }

    @Override
    public boolean visible(int overlay) {
        // An overlay counts as visible whenever its alpha byte is non-zero, which matches the
        // early return in Argb.blend.
        return overlay >>> 24 != 0;
    }

    @Override
    public int lerp(int a, int b, float t) {
        return Argb.lerp(a, b, t);
    }

    @Override
    public int opaque(int color) {
        return color | 0xFF000000;
    }

    @Override
    public int shade(int color, float factor) {
        return Argb.shade(color, factor);
    }

    @Override
    public int vineTint(int base, int[] vines, float[] coverages, int count, int open) {
        return Argb.vineTint(base, vines, coverages, count, open);
    }

    @Override
    public Mean mean() {
        return new ArgbMean();
    }

    /** Per-channel integer means, rounding halves up. */
    static final class ArgbMean implements Mean {
        /**
         * The sums grow by at most 255 per add, and only clear() resets them, so an accumulator
         * must be cleared before it is reused.
         */
        private int a;
        private int r;
        private int g;
        private int b;
        private int n;

        @Override
        public void clear() {
            a = r = g = b = n = 0;
        }

        @Override
        public void add(int argb) {
            a += argb >>> 24;
            r += (argb >>> 16) & 0xFF;
            g += (argb >>> 8) & 0xFF;
            b += argb & 0xFF;
            n++;
        }

        @Override
        public int count() {
            return n;
        }

        @Override
        public int opaqueMean() {
            // Adding n/2 before dividing rounds halves up: reds 10 and 11 give (21 + 1) / 2 = 11.
            // With nothing added, n is zero and the division throws ArithmeticException.
            int half = n / 2;
            return 0xFF000000 | (((r + half) / n) << 16) | (((g + half) / n) << 8) | ((b + half) / n);
        }

        @Override
        public int mean() {
            int half = n / 2;
            return (((a + half) / n) << 24) | (((r + half) / n) << 16) | (((g + half) / n) << 8) | ((b + half) / n);
        }
    }
}
