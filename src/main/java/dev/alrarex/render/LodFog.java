package dev.alrarex.render;

import dev.alrarex.config.LodConfig;

public final class LodFog {
    // Distance over which the haze range blends into the vanilla range as the fog end is reduced.
    public static final float REDUCTION_BLEND_BLOCKS = 32f;
    /**
     * Used by hidesLods to set how far inside the vanilla radius the fog end must fall.
     */
    public static final int VANILLA_OVERLAP_BLOCKS = 32;

    /**
     * With fog strength OFF the haze begins at three LoD radii and ends at four, so it starts
     * beyond the LoD edge.
     */
    static final float OFF_START_RADII = 3f;
    static final float OFF_END_RADII = 4f;

    private LodFog() {}

    public record Input(boolean atmospheric, float hazeStart, float hazeEnd, float start, float end) {
        /**
         * Non-atmospheric input makes shape skip the haze range and return the capped vanilla
         * range.
         */
        public static Input other(float start, float end) {
            return new Input(false, start, end, start, end);
        }
    }

    /** Fog interpolation range in world-space distance from the camera. */
    public record Range(float start, float end) {
        /** Linear 0 at start through 1 at end, clamped outside the range. */
        public float at(float distance) {
            if (distance <= start) return 0f;
            if (distance >= end) return 1f;
            return (distance - start) / (end - start);
        }
    }

    public static Range shape(Input in, float radius, LodConfig.FogStrength strength) {
        Range vanilla = endAtRadius(in.start(), in.end(), radius);
        // The capped vanilla range is used unless the input is atmospheric with a positive haze
        // end and radius; this also keeps the division by the haze end in stretched away from
        // zero.
        if (!(in.atmospheric() && in.hazeEnd() > 0f && radius > 0f)) return vanilla;
        Range haze = stretched(in.hazeStart(), in.hazeEnd(), radius, strength);
        float reduction = in.hazeEnd() - in.end();
        // Example: haze end 256 and fog end 240 give a reduction of 16 and a weight of 0.5. A fog
        // end beyond the haze end gives a negative reduction, clamped to 0.
        float weight = Math.clamp(reduction / REDUCTION_BLEND_BLOCKS, 0f, 1f);
        // No reduction keeps the haze range, full reduction keeps the vanilla range, between them blend.
        return weight <= 0f ? haze : weight >= 1f ? vanilla
                : new Range(lerp(weight, haze.start(), vanilla.start()),
                        lerp(weight, haze.end(), vanilla.end()));
    }

    /** Stretches a haze range proportionally to the active LoD radius. */
    static Range stretched(float start, float end, float radius, LodConfig.FogStrength strength) {
        if (strength == LodConfig.FogStrength.OFF)
            return new Range(radius * OFF_START_RADII, radius * OFF_END_RADII);
        // The start keeps its ratio to the end while the end maps to the radius: start 64, end 256
        // and radius 512 give 128.
        float scaledStart = start * (radius / end);
        return new Range(strength.start(scaledStart, radius), strength.end(scaledStart, radius));
    }

    /** Caps the fog end at the radius when the range straddles it. */
    static Range endAtRadius(float start, float end, float radius) {
        // The range is only capped when the radius lies strictly inside it, so the end never drops
        // below the start.
        return radius > 0f && end > radius && start < radius
                ? new Range(start, radius) : new Range(start, end);
    }

    /** Whether fog reaches far enough in to make the whole LoD mesh unnecessary work. */
    public static boolean hidesLods(float fogEnd, int vanillaRadiusBlocks) {
        // Example: a vanilla radius of 256 hides LoDs at a fog end of 224 or less; at radius 48
        // the limit stays 32.
        return fogEnd <= Math.max(VANILLA_OVERLAP_BLOCKS,
                vanillaRadiusBlocks - VANILLA_OVERLAP_BLOCKS);
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }
}
