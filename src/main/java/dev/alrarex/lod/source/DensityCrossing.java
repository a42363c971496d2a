package dev.alrarex.lod.source;

/**
 * Solid/air crossing inside a density interval, located on the true density rather than on the
 * squeezed ({@code density / 2 - density^3 / 24}) values. The inverse map uses five Newton steps.
 */
public final class DensityCrossing {

    /**
     * |SQUEEZE| at |d| = 1 — the limit where the inverse map leaves (-1, 1).
     */
    public static final double SQUEEZE_LIMIT = 0.4583333333333333;

    private DensityCrossing() {
    }

    public static double squeeze(double d) {
        // The clamp makes squeeze saturate at plus or minus SQUEEZE_LIMIT, which is 0.5 - 1/24.
        double e = Math.clamp(d, -1.0, 1.0);

        return e / 2.0 - e * e * e / 24.0;
    }

    public static double unsqueeze(double s) {
        if (s >= SQUEEZE_LIMIT) {
            return 1.0;
        }

        if (s <= -SQUEEZE_LIMIT) {
            return -1.0;
        }

        double d = 2.0 * s;

        // The derivative 0.5 - d*d/8 stays within [0.375, 0.5] on [-1, 1]. Newton steps from the
        // linear guess 2s therefore converge: s = 0.25 gives d ≈ 0.511.
        for (int i = 0; i < 5; i++) {
            d -= (d / 2.0 - d * d * d / 24.0 - s) / (0.5 - d * d / 8.0);
        }

        return d;
    }

    /**
     * Crossing offset along an interval between squeezed endpoints, in [0, cellHeight).
     */
    public static int offset(double lowerEnd, double upperEnd, int cellHeight) {
        return offsetLinear(unsqueeze(lowerEnd), unsqueeze(upperEnd), cellHeight);
    }

    /**
     * Same, from endpoints already in true density.
     */
    public static int offsetLinear(double dLower, double dUpper, int cellHeight) {
        if (dLower <= 0.0) {
            return 0;
        }

        if (dUpper > 0.0) {
            return cellHeight - 1;
        }

        // Here dLower > 0 >= dUpper, so t lies in (0, 1]. For cellHeight 8, endpoints 0.3 and -0.1
        // give t = 0.75 and an offset of 5.
        double t = dLower / (dLower - dUpper);

        return Math.clamp((int) Math.ceil(cellHeight * t) - 1, 0, cellHeight - 1);
    }
}
