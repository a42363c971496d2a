package dev.alrarex.lod.color;

/**
 * Pure ARGB channel math.
 */
public final class Argb {
    /** A colour must move at least this far (0-255, per channel) to register as real coverage. */
    public static final int MIN_VISIBLE_DELTA = 3;

    private Argb() {}

    /** Per-channel (tint * base) / 255, alpha preserved from {@code base}. */
    public static int multiply(int tint, int base) {
        // Integer division truncates toward zero, so 128 * 128 / 255 gives 64, and a full-white
        // tint returns base's channels exactly.
        int r = (((tint >>> 16) & 0xFF) * ((base >>> 16) & 0xFF)) / 255;
        int g = (((tint >>> 8) & 0xFF) * ((base >>> 8) & 0xFF)) / 255;
        int b = ((tint & 0xFF) * (base & 0xFF)) / 255;
        return (base & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Composite an overlay colour onto a base with the overlay's alpha, respecting its RGB. */
    public static int blend(int base, int overlay) {
        int a = overlay >>> 24;
        if (a == 0) {
            return base;
        }
        // Overlay alpha becomes the fraction: alpha 0x80 gives t of about 0.502. Forcing the
        // overlay opaque keeps its alpha out of the lerp.
        return tint(base, overlay | 0xFF000000, a / 255.0f);
    }

    /**
     * Move {@code base}'s RGB toward {@code target} by {@code t}, keeping {@code base}'s alpha.
     * Returns {@code base} unchanged when the move is imperceptible.
     */
    public static int tint(int base, int target, float t) {
        // Both ends are made opaque, so the lerp and the delta check compare RGB only; base's own
        // alpha is restored when the result is built.
        int blended = lerp(base | 0xFF000000, target | 0xFF000000, t);
        // If no channel moves by 3 or more, the exact base int is returned and a faint overlay
        // changes nothing.
        if (maxChannelDelta(blended, base) < MIN_VISIBLE_DELTA) {
            return base;
        }
        return (base & 0xFF000000) | (blended & 0x00FFFFFF);
    }

    /**
     * Largest absolute difference over R, G and B; alpha is ignored.
     */
    public static int maxChannelDelta(int a, int b) {
        int dr = Math.abs(((a >>> 16) & 0xFF) - ((b >>> 16) & 0xFF));
        int dg = Math.abs(((a >>> 8) & 0xFF) - ((b >>> 8) & 0xFF));
        int db = Math.abs((a & 0xFF) - (b & 0xFF));
        return Math.max(dr, Math.max(dg, db));
    }

    /** Linear interpolation of two ARGB colours, including alpha. */
    public static int lerp(int a, int b, float t) {
        // t outside 0..1 is clamped, so the result is always one of the endpoints or between them.
        float lt = Math.clamp(t, 0.0f, 1.0f);
        int r = Math.round(((a >>> 16) & 255) * (1.0f - lt) + ((b >>> 16) & 255) * lt);
        int g = Math.round(((a >>> 8) & 255) * (1.0f - lt) + ((b >>> 8) & 255) * lt);
        int bl = Math.round((a & 255) * (1.0f - lt) + (b & 255) * lt);
        int al = Math.round(((a >>> 24) & 255) * (1.0f - lt) + ((b >>> 24) & 255) * lt);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Multiply each RGB channel of a colour by {@code factor}, keeping alpha.
     */
    public static int shade(int argb, float factor) {
        int r = Math.round(((argb >>> 16) & 255) * factor);
        int g = Math.round(((argb >>> 8) & 255) * factor);
        int b = Math.round((argb & 255) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Composite vine colours onto {@code base}, weighting each by its colour alpha and the fraction it covers. The blend
     * weight is the summed weight divided by {@code open} (at least 1), clamped to 1.
     */
    public static int vineTint(int base, int[] vines, float[] coverages, int count, int open) {
        float wt = 0;
        float sr = 0;
        float sg = 0;
        float sb = 0;
        for (int i = 0; i < count; i++) {
            int c = vines[i];
            // The weight is coverage times vine alpha: coverage 0.5 at alpha 0x80 gives about
            // 0.25.
            float w = coverages[i] * ((c >>> 24) / 255.0f);
            wt += w;
            sr += w * ((c >>> 16) & 255);
            sg += w * ((c >>> 8) & 255);
            sb += w * (c & 255);
        }
        // No weight at all (count 0, zero alpha or zero coverage) returns base and avoids dividing
        // by zero below.
        if (wt <= 0) {
            return base;
        }
        // An open below 1 counts as 1. Weights 0.5 and 0.25 with open 2 give t = 0.375.
        float t = Math.min(1.0f, wt / Math.max(1, open));
        // The tint is the weight-averaged RGB of the vines, fully opaque.
        int tint = 0xFF000000 | (Math.round(sr / wt) << 16) | (Math.round(sg / wt) << 8) | Math.round(sb / wt);
        return tint(base, tint, t);
    }
}
