/*
 * Accumulates timed rendering counters into three sets of per-second buckets: one for every frame,
 * and one each for frames with and without alternation. add writes each sample to the combined set
 * and to the set matching its mode. report reads all three through averages, which divides each
 * metric by the frame count of the same window.
 */
package dev.alrarex.render.vitrail;

import dev.alrarex.client.SecondBuckets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Time-bucketed draw and rebuild counters, kept for all frames and split by alternated mode, and
 * reported as per-frame averages over the last {@value #REPORT_SECONDS} seconds; the window length
 * comes from [alrarex.benchSeconds].
 */
final class DrawStats {
    /**
     * Window length in seconds from the system property, default 10, clamped to 1..62.
     */
    private static final int REPORT_SECONDS = Math.clamp(Integer.getInteger("alrarex.benchSeconds", 10), 1, 62);

    /**
     * Metric indices into the buckets; LEVEL_TRIANGLES starts a run of ten per-level slots, so
     * METRICS is 18 + 10 = 28.
     */
    static final int FRAMES = 0;
    static final int OPAQUE_TRIANGLES = 1;
    static final int OPAQUE_PIECES = 2;
    static final int WATER_PIECES = 3;
    static final int TILES = 4;
    static final int REBUILDS = 5;
    static final int REBUILD_NANOS = 6;
    static final int OPAQUE_DRAW_NANOS = 7;
    static final int WATER_DRAW_NANOS = 8;
    static final int BACK_UP = 9;
    static final int BACK_DOWN = 10;
    static final int BACK_WALLS = 11;
    static final int WATER_TRIANGLES = 12;
    static final int BLOCK_HIDDEN_TILES = 13;
    static final int BLOCK_SAVED_TRIANGLES = 14;
    static final int COMPACTIONS = 15;
    static final int COMPACT_NANOS = 16;
    static final int FRAME_NANOS = 17;
    static final int LEVEL_TRIANGLES = 18;
    static final int METRICS = 28;

    private final SecondBuckets all = new SecondBuckets(METRICS);
    private final SecondBuckets steady = new SecondBuckets(METRICS);
    private final SecondBuckets alternated = new SecondBuckets(METRICS);

    /**
     * Every sample lands twice: once in all, and once in steady or alternated according to the
     * flag.
     */
    void add(long nanos, boolean alternating, int metric, double value) {
        all.add(nanos, metric, value);
        (alternating ? alternated : steady).add(nanos, metric, value);
    }

    /**
     * Returns an empty map when no frame was counted in the window; the split by mode appears only
     * while VitrailDiagnostics reports alternation.
     */
    Map<String, Object> report(boolean diagnostics) {
        long now = System.nanoTime();
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> window = averages(all, now, diagnostics);
        if (window.isEmpty()) {
            return result;
        }
        result.put("window", window);
        if (VitrailDiagnostics.alternating()) {
            result.put("windowSteady", averages(steady, now, diagnostics));
            result.put("windowAlternated", averages(alternated, now, diagnostics));
        }
        return result;
    }

    private static Map<String, Object> averages(SecondBuckets buckets, long now, boolean diagnostics) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The frame count divides every average below, so a window without frames returns empty
        // instead of dividing by zero.
        double frames = buckets.sum(now, FRAMES, REPORT_SECONDS);
        if (frames <= 0.0) {
            return result;
        }
        int seconds = buckets.seconds(now, FRAMES, REPORT_SECONDS);
        result.put("seconds", seconds);
        result.put("frames", (long) frames);
        // Counted seconds are floored at 1 to keep the rate finite. Example: 300 frames over 5
        // seconds gives 60.0.
        result.put("framesPerSecond", round(frames / Math.max(1, seconds)));
        double frameNanos = buckets.sum(now, FRAME_NANOS, REPORT_SECONDS);
        if (frameNanos > 0.0) {
            // the same window as framesPerSecond, averaged the other way around
            result.put("frameMsMean", round(frameNanos / 1_000_000.0 / frames));
            // Example: 600 frames taking 10 s of frame time give a mean of 16.667 ms and 60.0
            // frames per second.
            result.put("framesPerSecondOfFrameTime", round(frames / (frameNanos / 1_000_000_000.0)));
        }
        result.put("tilesDrawn", round(buckets.sum(now, TILES, REPORT_SECONDS) / frames));
        result.put("opaqueTriangles", Math.round(buckets.sum(now, OPAQUE_TRIANGLES, REPORT_SECONDS) / frames));
        result.put("waterTriangles", Math.round(buckets.sum(now, WATER_TRIANGLES, REPORT_SECONDS) / frames));
        result.put("opaquePieces", round(buckets.sum(now, OPAQUE_PIECES, REPORT_SECONDS) / frames));
        result.put("waterPieces", round(buckets.sum(now, WATER_PIECES, REPORT_SECONDS) / frames));
        // Rebuild and compaction counts are window totals rather than per-frame averages, and
        // rebuildMsMax is the largest value in the window.
        result.put("rebuiltFrames", (long) buckets.sum(now, REBUILDS, REPORT_SECONDS));
        result.put("rebuildMsPerFrame", round(buckets.sum(now, REBUILD_NANOS, REPORT_SECONDS) / 1_000_000.0 / frames));
        result.put("rebuildMsMax", round(buckets.max(now, REBUILD_NANOS, REPORT_SECONDS) / 1_000_000.0));
        result.put("opaqueDrawCallMs", round(buckets.sum(now, OPAQUE_DRAW_NANOS, REPORT_SECONDS) / 1_000_000.0 / frames));
        result.put("waterDrawCallMs", round(buckets.sum(now, WATER_DRAW_NANOS, REPORT_SECONDS) / 1_000_000.0 / frames));
        result.put("blockHiddenTiles", round(buckets.sum(now, BLOCK_HIDDEN_TILES, REPORT_SECONDS) / frames));
        result.put("blockSavedTriangles",
            Math.round(buckets.sum(now, BLOCK_SAVED_TRIANGLES, REPORT_SECONDS) / frames));
        result.put("compactions", (long) buckets.sum(now, COMPACTIONS, REPORT_SECONDS));
        result.put("compactMsPerFrame",
            round(buckets.sum(now, COMPACT_NANOS, REPORT_SECONDS) / 1_000_000.0 / frames));
        List<Long> byLevel = new ArrayList<>();
        // Ten levels, 0 to 9, each read from slot LEVEL_TRIANGLES + level.
        for (int level = 0; level <= 9; level++) {
            byLevel.add(Math.round(buckets.sum(now, LEVEL_TRIANGLES + level, REPORT_SECONDS) / frames));
        }
        result.put("opaqueTrianglesByLevel", byLevel);
        // Back-facing counts are added only when diagnostics are requested.
        if (diagnostics) {
            result.put("backFacingUp", Math.round(buckets.sum(now, BACK_UP, REPORT_SECONDS) / frames));
            result.put("backFacingDown", Math.round(buckets.sum(now, BACK_DOWN, REPORT_SECONDS) / frames));
            result.put("backFacingWalls", Math.round(buckets.sum(now, BACK_WALLS, REPORT_SECONDS) / frames));
        }
        return result;
    }

    /**
     * Rounds to three decimals: 1.23456 becomes 1.235.
     */
    private static double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }
}
