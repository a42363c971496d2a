/*
 * Collects rendering and selection-job timings into two sets of per-second buckets, one for work
 * done with horizon culling and one without, alongside plain running totals for periodic log
 * lines. The frame loop calls record every frame and selectionInstalled whenever a selection job's
 * output is installed. At each new second, record also samples triangle counts and, for the Metal
 * renderer, moves its GPU counters into the bucket of the second just ended. costLine, jobLine and
 * horizonLine format and reset their own running totals. windowAverages reads the buckets without
 * clearing them and feeds both horizonLine and the snapshot report map.
 */
package dev.alrarex.client;

import dev.alrarex.lod.HorizonCuller;
import dev.alrarex.lod.OcclusionRegistry;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileOcclusion;
import dev.alrarex.render.LodRenderer;
import dev.alrarex.render.metal.MetalLodRenderer;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Frame and job timing counters, kept in per-second buckets with horizon culling on and off. */
final class FrameTelemetry {
    /**
     * Column indices passed to SecondBuckets add, sum and max; W_COUNT sizes both windows, so a
     * new counter takes the next free index and W_COUNT moves up by one.
     */
    private static final int W_FRAMES = 0, W_SELECTED = 1, W_DRAWN = 2, W_HIDDEN = 3, W_CULL_NANOS = 4, W_CULL_OFF = 5;
    private static final int W_SAMPLES = 6, W_SELECTED_TRIANGLES = 7, W_DRAWN_TRIANGLES = 8;
    private static final int W_GPU_MS = 9, W_GPU_FRAMES = 10, W_GPU_MAX = 11, W_METAL_TRIANGLES = 12, W_METAL_SAMPLES = 13;
    private static final int W_SELECT_NANOS = 14, W_REQUEST_NANOS = 15, W_UPLOAD_NANOS = 16, W_STREAM_NANOS = 17, W_RESELECTS = 18;
    private static final int W_JOB_NANOS = 19, W_JOBS = 20, W_SYNC = 21, W_COUNT = 22;
    /**
     * True only when the system property is set to "true" in any case; then snapshot reports the
     * cull-on and cull-off windows side by side instead of the single active one.
     */
    static final boolean ALTERNATE = Boolean.getBoolean("alrarex.horizonCullAlternate");
    /**
     * Seconds of history the snapshot averages over, read from the benchmark property with a
     * default of 10 and held to 1 through 60; for example, 90 becomes 60 and 0 becomes 1.
     */
    private static final int REPORT_SECONDS = Math.clamp(Integer.getInteger("alrarex.benchSeconds", 10), 1, 60);

    private final SessionParts parts;
    private final FrameState state;
    private final CoverageMilestones milestones;
    private final LookRecolour recolour;
    private final SessionDevTools devTools;
    private final LodRenderer renderer;
    private final OcclusionRegistry occlusion;
    /**
     * Index 0 collects frames and jobs with horizon culling off, index 1 with it on; every writer
     * picks the window from its own cull flag, so a session that toggles culling splits its
     * history between them.
     */
    private final SecondBuckets[] windows = {new SecondBuckets(W_COUNT), new SecondBuckets(W_COUNT)};
    /**
     * Cull flag of the latest recorded frame, used at a second boundary to decide which window
     * receives the Metal counters of the second that just ended.
     */
    private boolean previousMode;
    /**
     * Whole second (nanoTime divided by 10^9) that last took a triangle sample; the MIN_VALUE
     * start means no second has been sampled yet, which also skips the Metal fold on the first
     * frame.
     */
    private long sampledSecond = Long.MIN_VALUE;
    /**
     * Running totals since the last costLine call, which clears them.
     */
    private long logSelectNanos, logRequestNanos, logUploadNanos, logCullNanos, logWorstNanos;
    private int logReselects, logFrames;
    /**
     * Running totals since the last jobLine call.
     */
    private long jobsInstalled, syncSelections, jobNanos, jobMaxNanos;
    /**
     * Horizon cull totals since the last horizonLine call.
     */
    private long cullNanos;
    private int cullFrames, cullInactiveFrames;
    /** Occluder distance of the most recently installed culled selection. */
    private double lastOccluderDistance;

    FrameTelemetry(SessionParts parts, FrameState state, CoverageMilestones milestones, LookRecolour recolour, SessionDevTools devTools) {
        this.parts = parts;
        this.state = state;
        this.milestones = milestones;
        this.recolour = recolour;
        this.devTools = devTools;
        this.renderer = parts.renderer();
        this.occlusion = parts.occlusion();
    }

    /** Counts one installed selection job and its horizon cull cost. */
    void selectionInstalled(SelectionJobs.Output output, boolean sync) {
        SelectionJobs.Input in = output.input();
        HorizonCuller.Result culled = output.culled();
        long now = System.nanoTime();
        // Jobs go to the window matching the cull flag they were run with, not the one of the
        // current frame.
        SecondBuckets window = windows[in.cull() ? 1 : 0];
        window.add(now, W_JOB_NANOS, output.nanos());
        window.add(now, W_JOBS, 1);
        if (sync) window.add(now, W_SYNC, 1);
        jobsInstalled++;
        if (sync) syncSelections++;
        jobNanos += output.nanos();
        jobMaxNanos = Math.max(jobMaxNanos, output.nanos());
        // A null cull result means no horizon cull ran for this job, so only the job counts move.
        if (culled != null) {
            cullNanos += output.cullNanos();
            cullFrames++;
            // Cull cost and inactive culls are kept only in the cull-on window; windowAverages
            // reads them back only for that window.
            windows[1].add(now, W_CULL_NANOS, output.cullNanos());
            if (!culled.active()) {
                cullInactiveFrames++;
                windows[1].add(now, W_CULL_OFF, 1);
            }
            lastOccluderDistance = in.occluderDistance();
        }
    }

    /** One render frame: the cost components and the frame counters; at each new second, also samples
        triangle counts and folds the Metal renderer's counters into the previous second. */
    void record(List<TileKey> selected, List<TileKey> drawn, boolean cull, long now,
                long selectNanos, long requestNanos, long uploadNanos, long frustumNanos, boolean reselected) {
        SecondBuckets window = windows[cull ? 1 : 0];
        // Stream cost is the sum of all four components; for example, 0.4 + 0.2 + 1.1 + 0.3 ms
        // gives 2.0 ms, which also feeds the worst-frame figure.
        long stream = selectNanos + requestNanos + uploadNanos + frustumNanos;
        window.add(now, W_SELECT_NANOS, selectNanos);
        window.add(now, W_REQUEST_NANOS, requestNanos);
        window.add(now, W_UPLOAD_NANOS, uploadNanos);
        window.add(now, W_STREAM_NANOS, stream);
        if (reselected) window.add(now, W_RESELECTS, 1);
        logSelectNanos += selectNanos;
        logRequestNanos += requestNanos;
        logUploadNanos += uploadNanos;
        logCullNanos += frustumNanos;
        logWorstNanos = Math.max(logWorstNanos, stream);
        if (reselected) logReselects++;
        logFrames++;
        window.add(now, W_FRAMES, 1);
        window.add(now, W_SELECTED, selected.size());
        window.add(now, W_DRAWN, drawn.size());
        // Hidden tiles are counted only on culled frames, so cull-off frames still add to the
        // frame count but contribute zero here.
        window.add(now, W_HIDDEN, cull ? state.lastHidden : 0);
        long second = now / 1_000_000_000L;
        // Within the same second only the mode is noted; the per-second samples below run once, on
        // the first recorded frame of each new second.
        if (second == sampledSecond) {
            previousMode = cull;
            return;
        }
        // The Metal fold is skipped on the very first frame, since there is no earlier second to
        // credit.
        if (renderer instanceof MetalLodRenderer metal && sampledSecond != Long.MIN_VALUE) {
            MetalLodRenderer.Stats gpu = metal.stats();
            // The GPU counters describe the second just ended, so they go into the window of that
            // second's last mode, timestamped one second back.
            SecondBuckets previous = windows[previousMode ? 1 : 0];
            long then = now - 1_000_000_000L;
            if (gpu != null && gpu.windowFrames() > 0) {
                // Storing mean times frames lets sums over several seconds give a frame-weighted
                // mean: 2 ms over 60 frames and 3 ms over 30 frames store 120 and 90, and 210 / 90
                // gives 2.33 ms.
                previous.add(then, W_GPU_MS, gpu.avgGpuMs() * gpu.windowFrames());
                previous.add(then, W_GPU_FRAMES, gpu.windowFrames());
                previous.add(then, W_GPU_MAX, gpu.maxGpuMs());
            }
            // Triangle and draw counts are taken even in a second with no GPU frames; each counts
            // as one sample so windowAverages can divide by the number of samples.
            if (gpu != null) {
                state.metalLastDraws = gpu.lastDraws();
                previous.add(then, W_METAL_TRIANGLES, gpu.lastTriangles());
                previous.add(then, W_METAL_SAMPLES, 1);
            }
        }
        sampledSecond = second;
        previousMode = cull;
        // One sample per second; the triangle sums below are divided by this count, not by frames.
        window.add(now, W_SAMPLES, 1);
        window.add(now, W_SELECTED_TRIANGLES, triangles(selected));
        window.add(now, W_DRAWN_TRIANGLES, drawn == selected ? triangles(selected) : triangles(drawn));
    }

    private long triangles(List<TileKey> keys) {
        long sum = 0;
        for (TileKey key : keys) {
            TileOcclusion summary = occlusion.get(key);
            // Tiles with no occlusion summary add nothing to the total.
            if (summary != null) sum += summary.triangles();
        }
        return sum;
    }

    /** Mean milliseconds per frame by cost component since the last call, then resets the log counters. */
    String costLine() {
        // Clamping to one frame keeps a call with no frames from dividing by zero; every mean then
        // prints as 0.000.
        double frames = Math.max(1, logFrames);
        String line = String.format(Locale.ROOT,
                "%.3f ms/frame (select %.3f, request %.3f, upload %.3f, cull %.3f; worst %.2f; reselected %d/%d frames)",
                (logSelectNanos + logRequestNanos + logUploadNanos + logCullNanos) / 1e6 / frames,
                logSelectNanos / 1e6 / frames, logRequestNanos / 1e6 / frames,
                logUploadNanos / 1e6 / frames, logCullNanos / 1e6 / frames,
                logWorstNanos / 1e6, logReselects, logFrames);
        // Resetting here makes each line cover only the frames since the previous call.
        logWorstNanos = logCullNanos = logUploadNanos = logRequestNanos = logSelectNanos = 0;
        logFrames = logReselects = 0;
        return line;
    }

    /** Installed selections, synchronous share, mean and max job time, then resets. */
    String jobLine() {
        // The mean divides by at least one job, so an idle interval prints 0.00 rather than NaN.
        String line = String.format(Locale.ROOT, "selections %d (%d synchronous), job %.2f ms mean, %.2f max",
                jobsInstalled, syncSelections, jobNanos / 1e6 / Math.max(1, jobsInstalled), jobMaxNanos / 1e6);
        jobMaxNanos = jobNanos = syncSelections = jobsInstalled = 0;
        return line;
    }

    /** Renderer detail line; for Metal, GPU time and triangles over the last 10 seconds. */
    String rendererLine() {
        if (renderer instanceof MetalLodRenderer) {
            long now = System.nanoTime();
            double gpuFrames = 0, gpuMs = 0, triangles = 0, samples = 0;
            // Both windows are summed, so the line spans the last 10 seconds whatever the cull
            // mode was; GPU time is frame-weighted by dividing by the summed GPU frames.
            for (SecondBuckets window : windows) {
                gpuFrames += window.sum(now, W_GPU_FRAMES, 10);
                gpuMs += window.sum(now, W_GPU_MS, 10);
                triangles += window.sum(now, W_METAL_TRIANGLES, 10);
                samples += window.sum(now, W_METAL_SAMPLES, 10);
            }
            // Triangles are averaged per sampled second and shown in thousands; for example,
            // 4,800,000 over 10 samples gives 480 k.
            return "metal GPU " + String.format("%.2f", gpuFrames == 0 ? 0.0 : gpuMs / gpuFrames) + " ms, "
                    + Math.round(triangles / Math.max(1.0, samples) / 1000.0) + " k triangles";
        }
        if (renderer instanceof VitrailLodRenderer vitrail) return "vitrail drew=" + vitrail.drewLastFrame();
        return renderer.name();
    }

    /**
     * Reads the cull-on window over 10 seconds for tile and triangle averages, but takes cull cost
     * and inactive counts from the running totals, which it then clears; with culling off it
     * returns the fixed text and leaves those totals untouched.
     */
    String horizonLine(LodSettings settings) {
        if (!settings.horizonCull()) return "horizon cull off";
        Map<String, Object> on = windowAverages(windows[1], 10);
        long selectedTriangles = (long) on.get("trianglesSelected");
        long drawnTriangles = (long) on.get("trianglesDrawn");
        // Hidden triangles are selected minus drawn, in whole thousands: 1,234,567 selected and
        // 734,567 drawn print as 500 k of 1234 k.
        String line = String.format(
                "horizon hidden %.0f/%.0f tiles (%d k of %d k triangles), occluders beyond %.0f blocks, %.3f ms/frame, off in %d/%d frames",
                on.get("tilesHidden"), on.get("tilesSelected"),
                (selectedTriangles - drawnTriangles) / 1000, selectedTriangles / 1000,
                lastOccluderDistance, cullNanos / 1e6 / Math.max(1, cullFrames),
                cullInactiveFrames, cullFrames);
        cullNanos = 0;
        cullFrames = 0;
        cullInactiveFrames = 0;
        return line;
    }

    /** Per-frame and per-second averages over the last {@code seconds} seconds of one window. */
    Map<String, Object> windowAverages(SecondBuckets window, int seconds) {
        // Every read uses this one instant, so all fields cover the same span.
        long now = System.nanoTime();
        // Frames and sampled seconds are held at one or more only as divisors; the raw counts
        // below stay unclamped, so an empty window reports 0 frames and zero averages.
        double frames = Math.max(1.0, window.sum(now, W_FRAMES, seconds));
        double samples = Math.max(1.0, window.sum(now, W_SAMPLES, seconds));
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("seconds", seconds);
        values.put("frames", (long) window.sum(now, W_FRAMES, seconds));
        values.put("secondsWithFrames", (long) window.sum(now, W_SAMPLES, seconds));
        // Frames divided by the seconds that took a sample: 600 frames across 10 sampled seconds
        // give 60.0.
        values.put("framesPerSecond", round(window.sum(now, W_FRAMES, seconds) / samples));
        values.put("tilesSelected", round(window.sum(now, W_SELECTED, seconds) / frames));
        values.put("tilesDrawn", round(window.sum(now, W_DRAWN, seconds) / frames));
        values.put("tilesHidden", round(window.sum(now, W_HIDDEN, seconds) / frames));
        // Triangle counts are sampled once per second, so they are averaged over samples rather
        // than frames and rounded to a whole number.
        values.put("trianglesSelected", Math.round(window.sum(now, W_SELECTED_TRIANGLES, seconds) / samples));
        values.put("trianglesDrawn", Math.round(window.sum(now, W_DRAWN_TRIANGLES, seconds) / samples));
        values.put("streamMs", round(window.sum(now, W_STREAM_NANOS, seconds) / frames / 1e6));
        values.put("streamMsMax", round(window.max(now, W_STREAM_NANOS, seconds) / 1e6));
        values.put("selectMs", round(window.sum(now, W_SELECT_NANOS, seconds) / frames / 1e6));
        values.put("requestMs", round(window.sum(now, W_REQUEST_NANOS, seconds) / frames / 1e6));
        values.put("uploadMs", round(window.sum(now, W_UPLOAD_NANOS, seconds) / frames / 1e6));
        values.put("reselectedFrames", (long) window.sum(now, W_RESELECTS, seconds));
        double jobs = window.sum(now, W_JOBS, seconds);
        values.put("selections", (long) jobs);
        values.put("synchronousSelections", (long) window.sum(now, W_SYNC, seconds));
        // Null, not zero, when no selection job was installed in the span.
        values.put("selectionJobMs", jobs == 0 ? null : round(window.sum(now, W_JOB_NANOS, seconds) / jobs / 1e6));
        values.put("selectionJobMsMax", round(window.max(now, W_JOB_NANOS, seconds) / 1e6));
        // Cull fields appear only for the cull-on window, matched by identity; cullMs is spread
        // over all jobs installed in that window.
        if (window == windows[1]) {
            values.put("cullMs", jobs == 0 ? null : round(window.sum(now, W_CULL_NANOS, seconds) / jobs / 1e6));
            values.put("cullMsMax", round(window.max(now, W_CULL_NANOS, seconds) / 1e6));
            values.put("cullOffFrames", (long) window.sum(now, W_CULL_OFF, seconds));
        }
        // GPU averages stay null when no GPU frame was counted; metalTriangles falls back to
        // dividing by one.
        if (renderer instanceof MetalLodRenderer) {
            double gpuFrames = window.sum(now, W_GPU_FRAMES, seconds);
            values.put("lodGpuMsAvg", gpuFrames == 0 ? null : round(window.sum(now, W_GPU_MS, seconds) / gpuFrames));
            values.put("lodGpuMsMax", gpuFrames == 0 ? null : round(window.max(now, W_GPU_MAX, seconds)));
            values.put("metalTriangles", Math.round(window.sum(now, W_METAL_TRIANGLES, seconds)
                    / Math.max(1.0, window.sum(now, W_METAL_SAMPLES, seconds))));
        }
        return values;
    }

    /**
     * Rounds to three decimals: 1.23456 becomes 1235 / 1000 = 1.235.
     */
    static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    /** Report body: headline values plus per-second windows with and without horizon culling. */
    Map<String, Object> snapshot(LodSettings settings) {
        // A linked map keeps insertion order, so the report lists fields in the order they are
        // put.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("renderer", renderer.name());
        values.put("radiusChunks", settings.radiusChunks());
        values.put("memoryLimitedRadiusChunks", LodStatus.memoryLimitedRadiusChunks());
        values.put("splitFactor", state.installedSplit);
        values.put("detailPixels", settings.detailPixels());
        values.put("tilesSelected", state.lastDrawn);
        values.put("tilesDrawn", state.lastVisible);
        values.put("horizonCull", settings.horizonCull());
        // Occlusion fields appear only when culling is on; trianglesOfSelected adds the last
        // frame's hidden and visible triangles.
        if (settings.horizonCull()) {
            values.put("tilesHidden", state.lastHidden);
            values.put("trianglesHidden", state.lastHiddenTriangles);
            values.put("trianglesOfSelected", state.lastHiddenTriangles + state.lastVisibleTriangles);
            values.put("occluderDistance", lastOccluderDistance);
            values.put("occlusionFallbacks", occlusion.fallbacks());
        }
        values.put("tilesMissing", state.lastMissing);
        // Headline GPU values come from the same averages as the window object.
        Map<String, Object> averages = windowAverages(windows[settings.horizonCull() ? 1 : 0], REPORT_SECONDS);
        if (renderer instanceof MetalLodRenderer) {
            values.put("lodGpuMsAvg", averages.get("lodGpuMsAvg"));
            values.put("lodGpuMsMax", averages.get("lodGpuMsMax"));
            values.put("triangles", averages.get("metalTriangles"));
        }
        if (ALTERNATE) {
            // Both reports from one capture: compare the horizon cull on the same world.
            values.put("windowCullOn", windowAverages(windows[1], REPORT_SECONDS));
            values.put("windowCullOff", windowAverages(windows[0], REPORT_SECONDS));
        } else {
            values.put("window", averages);
        }
        if (renderer instanceof VitrailLodRenderer vitrail) values.put("vitrailDrewLastFrame", vitrail.drewLastFrame());
        recolour.report(values);
        // Shifting right by 20 gives whole MiB, rounding down: 3,500,000 bytes becomes 3.
        values.put("residentMiB", renderer.residentBytes() >> 20);
        milestones.report(values);
        values.put("levelWork", parts.world().levelLine());
        values.put("noise", parts.noise());
        // Server and observed fields are added only when those parts exist.
        if (parts.openedWith() != null) values.put("serverLods", parts.openedWith().toString());
        if (parts.observed() != null) {
            milestones.reportObserved(values);
            values.put("observedTilesFromDisk", parts.observed().diskHits());
            values.put("observedTilesWritten", parts.observed().written());
        }
        values.put("exactTiles", parts.exact().tileCount());
        values.put("liveChunks", parts.exact().liveChunks());
        values.put("savedChunks", parts.exact().savedChunks());
        values.put("scheduler", parts.world().statsLine());
        if (devTools != null) devTools.report(values);
        GenerationPacer pacer = parts.pacer();
        // Pacing is nested under one key and left out when there is no pacer.
        if (pacer != null) {
            Map<String, Object> pacing = new LinkedHashMap<>();
            pacing.put("speed", pacer.smooth() ? "smooth" : "fast");
            pacing.put("allowedTasks", pacer.allowed());
            pacing.put("meanAllowedTasks", round(pacer.meanAllowed()));
            pacing.put("slower", pacer.decreases());
            pacing.put("faster", pacer.increases());
            pacing.put("pauseMsLast10s", pacer.windowMillis());
            values.put("generationPacing", pacing);
        }
        return values;
    }
}
