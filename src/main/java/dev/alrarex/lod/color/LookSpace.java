package dev.alrarex.lod.color;

/**
 * The look color space: a look is either a literal ARGB color (negative) or a
 * {@linkplain LookTable table} handle. Two literals combine with plain ARGB math, two handles are
 * interned in the table, and a literal meeting a handle settles on one of them.
 *
 * <p>{@link #mean} keeps at most {@code components} of the heaviest components, with weights
 * quantized to multiples of the weight step; components whose weight rounds to nothing drop out.
 */
public final class LookSpace implements ColorSpace {
    /**
     * Equals LookTable.MAX_COMPONENTS, the largest count the constructor accepts.
     */
    public static final int DEFAULT_COMPONENTS = LookTable.MAX_COMPONENTS;
    public static final int DEFAULT_WEIGHT_STEP = 1;

    private final LookTable table;
    private final int components;
    private final int weightStep;

    public LookSpace(LookTable table) {
        this(table, DEFAULT_COMPONENTS, DEFAULT_WEIGHT_STEP);
    }

    public LookSpace(LookTable table, int components) {
        this(table, components, DEFAULT_WEIGHT_STEP);
    }

    public LookSpace(LookTable table, int components, int weightStep) {
        if (components < 1 || components > LookTable.MAX_COMPONENTS) {
            throw new IllegalArgumentException("components " + components);
        }
        // The step must divide 256 so that 256 / step units, scaled back by step, land exactly on
        // WEIGHT_TOTAL as LookTable.mix requires; step 16 gives 16 units.
        if (weightStep < 1 || LookTable.WEIGHT_TOTAL % weightStep != 0) {
            throw new IllegalArgumentException("weight step " + weightStep);
        }
        this.table = table;
        this.components = components;
        this.weightStep = weightStep;
    }

    public LookTable table() {
        return table;
    }

    public int components() {
        return components;
    }

    @Override public int blend(int base, int overlay) {
        // A literal meeting a handle keeps the base, whichever of the two is the literal.
        return LookTable.isLiteral(base) || LookTable.isLiteral(overlay)
                ? (LookTable.isLiteral(base) && LookTable.isLiteral(overlay) ? Argb.blend(base, overlay) : base)
                : table.blend(base, overlay);
    }

    @Override public boolean visible(int overlay) {
        // A literal counts as visible when its alpha byte is nonzero; a handle counts unless it is
        // the reserved 0.
        return LookTable.isLiteral(overlay) ? (overlay >>> 24) != 0 : overlay != 0;
    }

    @Override public int lerp(int start, int end, float fraction) {
        return LookTable.isLiteral(start) || LookTable.isLiteral(end)
                ? (LookTable.isLiteral(start) && LookTable.isLiteral(end) ? Argb.lerp(start, end, fraction)
                        : (fraction < 0.5f ? start : end))
                : table.lerp(start, end, fraction);
    }

    @Override public int opaque(int color) {
        // Handles carry no alpha of their own and pass through unchanged.
        return LookTable.isLiteral(color) ? color | 0xFF000000 : color;
    }

    @Override public int shade(int color, float factor) {
        // Handle 0 is the reserved empty look and is never shaded.
        if (factor == 1.0f || color == 0) {
            return color;
        }
        if (LookTable.isLiteral(color)) {
            return Argb.shade(color, factor);
        }
        if (table.kind(color) == LookTable.MIX) {
            // Shade each member and mix again, so the result stays a mix of non-mix handles.
            int count = table.mixCount(color);
            int[] handles = new int[count];
            int[] weights = new int[count];
            for (int i = 0; i < count; i++) {
                handles[i] = table.shade(table.mixHandle(color, i), factor);
                // Weights are copied unchanged, so they still sum to WEIGHT_TOTAL.
                weights[i] = table.mixWeight(color, i);
            }
            // Shaded handles need not keep the ascending order mix requires, and canonicalMix
            // restores it.
            return canonicalMix(handles, weights, count);
        }
        return table.shade(color, factor);
    }

    @Override public int vineTint(int base, int[] vines, float[] coverages, int count, int open) {
        if (LookTable.isLiteral(base)) {
            for (int i = 0; i < count; i++) {
                // A handle vine cannot tint a literal base; keep the base as it is.
                if (!LookTable.isLiteral(vines[i]) && coverages[i] > 0) {
                    return base;
                }
            }
            return Argb.vineTint(base, vines, coverages, count, open);
        }
        // Only handle vines with positive coverage are kept, at most MAX_VINES of them, in input
        // order; later ones are ignored.
        int n = 0;
        int[] kept = new int[LookTable.MAX_VINES];
        float[] shares = new float[LookTable.MAX_VINES];
        for (int i = 0; i < count && n < LookTable.MAX_VINES; i++) {
            if (coverages[i] <= 0 || LookTable.isLiteral(vines[i])) {
                continue;
            }
            kept[n] = vines[i];
            shares[n] = coverages[i];
            n++;
        }
        // With no handle vine left, the base is returned and no entry is created.
        return n == 0 ? base : table.vine(base, kept, shares, n, open);
    }

    @Override public Mean mean() {
        return new LookMean();
    }

    /** The commutative mixer: flattens input mixes into weighted components, then canonicalizes. */
    private final class LookMean implements Mean {
        private int[] handles = new int[16];
        private float[] weights = new float[16];
        /**
         * size is the number of distinct handles; count is the number of add calls, literals
         * included.
         */
        private int size;
        private int count;
        private final int[] keptHandles = new int[LookTable.MAX_COMPONENTS];
        private final int[] keptWeights = new int[LookTable.MAX_COMPONENTS];
        private final float[] remainders = new float[LookTable.MAX_COMPONENTS];
        /** Literal colors are averaged with plain ARGB math. */
        private final Mean literals = ColorSpace.ARGB.mean();

        @Override public void clear() {
            size = 0;
            count = 0;
            literals.clear();
        }

        @Override public void add(int color) {
            count++;
            if (LookTable.isLiteral(color)) {
                literals.add(color);
            } else {
                add(color, 1.0f);
            }
        }

        void add(int color, float weight) {
            if (color != 0 && table.kind(color) == LookTable.MIX) {
                // A nested mix's proportions flatten into the accumulator directly.
                int n = table.mixCount(color);
                for (int i = 0; i < n; i++) {
                    // Mix weights live on the 256 grid, so dividing by 256 scales the whole mix to
                    // the caller's weight; a component of 64 added at weight 1 contributes 0.25.
                    accumulate(table.mixHandle(color, i), weight * table.mixWeight(color, i) / LookTable.WEIGHT_TOTAL);
                }
            } else {
                accumulate(color, weight);
            }
        }

        private void accumulate(int handle, float weight) {
            for (int i = 0; i < size; i++) {
                if (handles[i] == handle) {
                    weights[i] += weight;
                    return;
                }
            }
            if (size == handles.length) {
                handles = java.util.Arrays.copyOf(handles, size * 2);
                weights = java.util.Arrays.copyOf(weights, size * 2);
            }
            handles[size] = handle;
            weights[size] = weight;
            size++;
        }

        @Override public int count() {
            return count;
        }

        @Override public int opaqueMean() {
            // Literals decide the result only when no handle was added; once any handle is
            // present, the literals are left out.
            return size == 0 && literals.count() > 0 ? literals.opaqueMean() : finish();
        }

        @Override public int mean() {
            return size == 0 && literals.count() > 0 ? literals.mean() : finish();
        }

        int finish() {
            if (size == 0) {
                throw new IllegalStateException("mean of nothing");
            }
            if (size == 1) {
                // A single distinct handle is returned bare, without a mix entry.
                return handles[0];
            }
            // Keep the heaviest `components`, in descending weight order.
            int kept = Math.min(components, size);
            float keptTotal = 0;
            for (int k = 0; k < kept; k++) {
                int best = -1;
                for (int i = 0; i < size; i++) {
                    // Picked entries are overwritten with -1 so later passes skip them. Equal
                    // weights go to the lower handle, so the choice does not depend on insertion
                    // order.
                    if (!(weights[i] < 0) && (best < 0 || weights[i] > weights[best]
                            || weights[i] == weights[best] && handles[i] < handles[best])) {
                        best = i;
                    }
                }
                keptHandles[k] = handles[best];
                remainders[k] = weights[best];
                keptTotal += weights[best];
                weights[best] = -1;
            }
            for (int k = 0; k < kept; k++) {
                // Restore the picked weights so the accumulator can be read again or extended.
                for (int i = 0; i < size; i++) {
                    if (handles[i] == keptHandles[k]) {
                        weights[i] = remainders[k];
                    }
                }
            }
            // Largest remainder over the quantized grid; exactly 256/step units spread out.
            int units = LookTable.WEIGHT_TOTAL / weightStep;
            int assigned = 0;
            for (int k = 0; k < kept; k++) {
                // For kept weights 3 and 1 at step 16, units is 16 and the exact shares are 12 and
                // 4. For three equal weights at step 1, each is 85.33: the floors give 255 and the
                // one leftover unit makes 86, 85, 85.
                float exact = remainders[k] / keptTotal * units;
                keptWeights[k] = (int) Math.floor(exact);
                remainders[k] = exact - keptWeights[k];
                assigned += keptWeights[k];
            }
            // Each floor loses less than one unit, so fewer than `kept` units are left over. A
            // used remainder is set to -1, so no component gets more than one extra unit.
            for (; assigned < units; assigned++) {
                int best = 0;
                for (int k = 1; k < kept; k++) {
                    // A strict comparison sends ties to the lower index, which is the heavier
                    // component.
                    if (remainders[k] > remainders[best]) {
                        best = k;
                    }
                }
                keptWeights[best]++;
                remainders[best] = -1;
            }
            for (int k = 0; k < kept; k++) {
                // Converts units back to the 256 grid; 16 units at step 16 make 256.
                keptWeights[k] *= weightStep;
            }
            // Weightless components fall out; ordering is restored by the sort in canonicalMix.
            int[] outHandles = new int[kept];
            int[] outWeights = new int[kept];
            int n = 0;
            for (int k = 0; k < kept; k++) {
                // At a coarse step, a light component can floor to 0 and miss the leftover:
                // weights 100 and 1 at step 16 give 15.84 and 0.16, which become 16 and 0.
                if (keptWeights[k] > 0) {
                    outHandles[n] = keptHandles[k];
                    outWeights[n] = keptWeights[k];
                    n++;
                }
            }
            // A lone survivor carries all 256 and is returned bare, as mix would do.
            if (n == 1) {
                return outHandles[0];
            }
            return canonicalMix(outHandles, outWeights, n);
        }
    }

    /** Sorts by insertion (components <= 8) and builds the canonical mix handle. */
    private int canonicalMix(int[] handles, int[] weights, int count) {
        for (int i = 1; i < count; i++) { // Insertion sort; count <= 8.
            int h = handles[i];
            int w = weights[i];
            int j = i - 1;
            while (j >= 0 && handles[j] > h) {
                handles[j + 1] = handles[j];
                weights[j + 1] = weights[j];
                j--;
            }
            handles[j + 1] = h;
            weights[j + 1] = w;
        }
        // Identical components merge so the mix stays canonical.
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (n > 0 && handles[n - 1] == handles[i]) {
                weights[n - 1] += weights[i];
            } else {
                handles[n] = handles[i];
                weights[n] = weights[i];
                n++;
            }
        }
        // mix rejects mix components, so every handle passed here must already be a non-mix look.
        return table.mix(handles, weights, n);
    }
}
