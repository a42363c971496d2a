package dev.alrarex.client;

import dev.alrarex.config.DevOverrides;
import dev.alrarex.config.LodConfig;

public record LodSettings(boolean enabled, int radiusChunks, double splitFactor, double detailPixels,
                          double packDetailPixels, long uploadBytesPerFrame, long uploadNanosPerFrame,
                          long residentBudgetBytes, boolean importSaved, boolean debugLevels, int workers,
                          boolean horizonCull, LodConfig.FogStrength fog, int msaaSamples,
                          boolean slopePrefilter, boolean chunkDissolve, boolean debugOverlay,
                          boolean exactGeneration, boolean smoothGeneration,
                          LodConfig.PackFarDetail packFarDetail, int exactDistanceBlocks) {

    /**
     * MAX_RADIUS_CHUNKS equals the engine limit, so effectiveRadius only trims values beyond the
     * configured range.
     */
    public static final int MIN_RADIUS_CHUNKS = 32;
    public static final int MAX_RADIUS_CHUNKS = 4096;
    /** The LOD engine's own far limit. */
    public static final int ENGINE_MAX_RADIUS_CHUNKS = 4096;
    public static final int DEFAULT_RADIUS_CHUNKS = 256;
    /** Per-frame upload caps: 24 MiB and 2 ms. */
    static final long UPLOAD_BYTES_PER_FRAME = 24L << 20;
    static final long UPLOAD_NANOS_PER_FRAME = 2_000_000L;
    /** Bounds of the split factor. */
    public static final double MIN_SPLIT = 1.5;
    public static final double MAX_SPLIT = 24.0;

    public static LodSettings of(LodConfig config, DevOverrides dev) {
        // NaN means no developer override.
        double fixedDetail = dev.detailPixels();
        double normalDetail = Double.isNaN(fixedDetail) ? config.detailPixels(false) : fixedDetail;
        // A detail override also applies to shader packs when the pack quality is SAME.
        double packDetail = Double.isNaN(fixedDetail) || config.packQuality() != LodConfig.PackQuality.SAME
                ? config.detailPixels(true) : fixedDetail;
        return new LodSettings(config.enabled(), effectiveRadius(config.radiusChunks()),
            dev.fixedSplit(), normalDetail, packDetail,
            UPLOAD_BYTES_PER_FRAME, UPLOAD_NANOS_PER_FRAME,
            (long) config.gpuMemoryGiB() << 30, config.useSavedChunks(),
            config.tintLevels(), config.generationThreads(), config.horizonCulling(),
            config.distantFog(),
            config.antiAliasing() ? 4 : 1, config.rippleFilter(), config.chunkDissolve(),
            config.debugOverlay(), config.exactGeneration(),
            config.generationSpeed() == LodConfig.GenerationSpeed.SMOOTH,
            config.packFarDetail(), config.exactDistance().blocks());
    }

    /** The far-detail stretch in force: the pack's factor and cutoff when a
     *  shader pack is active, the identity otherwise. */
    public double farDetailFactor(boolean packActive) {
        return packActive ? packFarDetail.factor() : 1.0;
    }

    public double farDetailDistance(boolean packActive) {
        return packActive ? packFarDetail.distanceBlocks() : 0.0;
    }

    /** The radius actually built: the configured value capped at the engine's
     *  far limit. */
    public static int effectiveRadius(int requestedChunks) {
        // Only caps the value; nothing here enforces MIN_RADIUS_CHUNKS.
        return Math.min(requestedChunks, ENGINE_MAX_RADIUS_CHUNKS);
    }

    /** Split factor for the camera in use: the fixed value when one is set,
     *  otherwise pixels per radian (h*|m11|/2) over 64 times the detail pixel
     *  target, clamped to [MIN_SPLIT, MAX_SPLIT]. */
    public double splitFactorFor(int framebufferHeight, float projectionM11, boolean packActive) {
        // A NaN fixed split selects the computed value.
        if (!Double.isNaN(splitFactor)) return splitFactor;
        double pixelsPerRadian = framebufferHeight * Math.abs(projectionM11) / 2.0;
        // For example, h=1080 and m11=1.5 give 810 px/rad, and with a detail of 4 that is 810/256
        // ≈ 3.16, which is inside the clamp.
        double split = pixelsPerRadian / (64.0 * (packActive ? packDetailPixels : detailPixels));
        return Math.clamp(split, MIN_SPLIT, MAX_SPLIT);
    }

    /** Radius in blocks for the distant-terrain world. */
    public int radiusBlocks() {
        // For example, 256 chunks give 4096 blocks.
        return radiusChunks * 16;
    }
}
