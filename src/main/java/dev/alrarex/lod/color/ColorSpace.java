package dev.alrarex.lod.color;

/**
 * How a 32-bit colour is composed, compared, and averaged.
 */
public interface ColorSpace {
    /** {@link Argb}: 8-bit channels, the alpha channel carrying coverage. */
    ColorSpace ARGB = ArgbSpace.INSTANCE;

    /**
     * Composites overlay onto base.
     */
    int blend(int base, int overlay);

    /**
     * Whether overlay carries any coverage at all.
     */
    boolean visible(int overlay);

    int lerp(int a, int b, float t);

    /** {@code color} with its coverage structure erased to full coverage. */
    int opaque(int color);

    /** Dim {@code color} without touching its coverage. */
    int shade(int color, float factor);

    /**
     * Same contract as Argb.vineTint: weights are coverage times vine coverage, and open is
     * treated as at least 1.
     */
    int vineTint(int base, int[] vines, float[] coverages, int count, int open);

    Mean mean();

    /** Averages colours. */
    interface Mean {
        void clear();

        void add(int color);

        int count();

        /**
         * Averages colour only and reports full coverage.
         */
        int opaqueMean();

        /** Averages every channel, coverage included. */
        int mean();
    }
}
