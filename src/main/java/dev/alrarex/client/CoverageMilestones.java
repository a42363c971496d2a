/*
 * Records, once each, how long after the session opened the LOD view reached several coverage
 * stages, logs each stage as it happens, and later puts the times into a report map in
 * milliseconds. selectionInstalled is called with each installed selection. It counts that
 * selection's missing tile requests by level and compares them with the drawn and missing counts
 * held in FrameState. Each milestone field stays zero until reached, then holds a System.nanoTime
 * stamp that is never reset, and report turns a zero into null. Reaching hole-free coverage also
 * enables the generation driver when one is present.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.observed.ObservedStore;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.stream.LodWorld;
import dev.alrarex.render.LodRenderer;
import dev.alrarex.world.ChunkIntake;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CoverageMilestones {
    /**
     * Throttle of 100 ms for the per-level and visible-tile checks. It is bypassed on any frame
     * with no missing tiles, so completion is not delayed.
     */
    private static final long VIEW_DETAIL_NANOS = 100_000_000;
    private static final int COARSE_LEVEL = 3;
    /**
     * Read once from a system property, defaulting to 0. When positive, report adds a view-detail
     * window spanning that many seconds.
     */
    private static final int BENCH_SECONDS = Integer.getInteger("alrarex.benchSeconds", 0);

    private final long openedNanos;
    private final FrameState state;
    private final LodRenderer renderer;
    private final LodWorld world;
    private final ExactChunks exact;
    private final ChunkIntake intake;
    private final GenerationDriver generation;
    private final ObservedStore observed;
    private final SavedImports imports;
    private final ViewDetail viewDetail;
    /**
     * Reused on every tracked frame and holds only the visible missing keys from the latest check.
     * visibleMissing returns its size.
     */
    private final ArrayList<TileKey> visibleMissingKeys = new ArrayList<>();

    private long firstCoverageNanos;
    private long coarseCoverageNanos;
    private long holeFreeNanos;
    /**
     * Indexed by tile level. Zero means that level has not yet been seen with no missing tile.
     */
    private final long[] levelCompleteNanos = new long[TileKey.MAX_LEVEL + 1];
    private long lastViewDetailNanos;
    private int intakePeak;
    private long intakeDrainedNanos;
    private long observedRestoredNanos;
    private int observedNeverSeen;

    CoverageMilestones(SessionParts parts, FrameState state, SavedImports imports, long openedNanos) {
        this.openedNanos = openedNanos;
        this.state = state;
        this.renderer = parts.renderer();
        this.world = parts.world();
        this.exact = parts.exact();
        this.intake = parts.intake();
        this.generation = parts.generation();
        this.observed = parts.observed();
        this.imports = imports;
        this.viewDetail = new ViewDetail(openedNanos);
    }

    void selectionInstalled(LodSelector.Selection selection, int installedRoot) {
        // Hole-free means no missing request at the installed root level or any coarser level,
        // once something has been drawn. For example, with root 5 and missing requests only at
        // levels 0 to 4, the count is 0 and the milestone fires.
        if (holeFreeNanos == 0 && state.lastDrawn > 0 && missingAtOrAbove(selection, installedRoot) == 0) {
            holeFreeNanos = System.nanoTime();
            VoxelClient.LOGGER.info("LOD radius covered without holes after {} ms ({} tiles drawn, root level {})", (holeFreeNanos - openedNanos) / 1_000_000, state.lastDrawn, installedRoot);
            // The generation driver may be absent. When present, it is enabled only once hole-free
            // coverage is first reached.
            if (generation != null) generation.enable();
        }
        if (coarseCoverageNanos == 0 && state.lastDrawn > 0 && missingAtOrAbove(selection, COARSE_LEVEL) == 0) {
            coarseCoverageNanos = System.nanoTime();
            VoxelClient.LOGGER.info("LOD far detail complete after {} ms: no tile of level {} or coarser missing, {} tiles drawn", (coarseCoverageNanos - openedNanos) / 1_000_000, COARSE_LEVEL, state.lastDrawn);
        }

        long now = System.nanoTime();
        // Level and visible-tile tracking runs at most every 100 ms while tiles are missing, but
        // on every drawn frame once nothing is missing.
        if (state.lastDrawn > 0 && (now - lastViewDetailNanos >= VIEW_DETAIL_NANOS || state.lastMissing == 0)) {
            lastViewDetailNanos = now;
            logCompletedLevels(selection, installedRoot);
            trackViewDetail(selection);
        }

        // Runs in the same call that first records full coverage, before firstCoverageNanos is
        // set. Because the guard then fails, the restore milestone is logged at most once.
        if (firstCoverageNanos == 0 && state.lastMissing == 0 && state.lastDrawn > 0 && observed != null) {
            observedMilestone();
        }
        if (firstCoverageNanos == 0 && state.lastMissing == 0 && state.lastDrawn > 0) {
            firstCoverageNanos = System.nanoTime();
            LodStatus.setFullCoverage(true);
            VoxelClient.LOGGER.info("LOD full coverage after {} ms: {} tiles drawn, {} MB resident", (firstCoverageNanos - openedNanos) / 1_000_000, state.lastDrawn, renderer.residentBytes() >> 20);
            VoxelClient.LOGGER.info("LOD work per level: {}", world.levelLine());
        }
    }

    int visibleMissing() {
        return visibleMissingKeys.size();
    }

    private void observedMilestone() {
        observedRestoredNanos = System.nanoTime();
        observedNeverSeen = observed.knownEmptyCount();
        VoxelClient.LOGGER.info("LOD seen terrain restored after {} ms: {} tiles selected, {} holes known (never seen), {} MB resident; {}", (observedRestoredNanos - openedNanos) / 1_000_000, state.lastDrawn, observedNeverSeen, renderer.residentBytes() >> 20, observed.statsLine());
    }

    private void trackViewDetail(LodSelector.Selection selection) {
        int visibleMissingLevel0 = 0;
        visibleMissingKeys.clear();
        // Only requests flagged visible are kept. Level-0 ones are counted separately for the
        // level-0 milestone.
        for (LodSelector.Request request : selection.missing()) {
            if (!request.visible()) continue;
            visibleMissingKeys.add(request.key());
            if (request.key().level() == 0) visibleMissingLevel0++;
        }
        long now = System.nanoTime();
        ViewDetail.Milestones reached = viewDetail.frame(now, visibleMissingKeys.size(), visibleMissingLevel0);
        // Gets the same key list that was just counted, with residency checked through the
        // renderer.
        viewDetail.trackWaits(now, visibleMissingKeys, renderer::isResident);
        if (reached.level0Complete()) {
            VoxelClient.LOGGER.info("LOD visible level-0 tiles complete after {} ms ({} live, {} saved chunks{})", viewDetail.level0CompleteMs(), exact.liveChunks(), exact.savedChunks(), imports.progress());
        }
        if (reached.viewComplete()) {
            VoxelClient.LOGGER.info("LOD view detail complete after {} ms: every visible tile at its desired level, {} tiles drawn ({} live, {} saved chunks{})", viewDetail.viewCompleteMs(), state.lastDrawn, exact.liveChunks(), exact.savedChunks(), imports.progress());
        }

        int pending = intake.pending();
        intakePeak = Math.max(intakePeak, pending);
        // Requires at least one live chunk, so an intake that is empty before any chunk has
        // arrived does not count as drained. intakePeak keeps growing only while tracking runs.
        if (intakeDrainedNanos == 0 && pending == 0 && exact.liveChunks() > 0) {
            intakeDrainedNanos = now;
            VoxelClient.LOGGER.info("LOD chunk intake drained after {} ms (peak {} pending, {} live chunks)", (now - openedNanos) / 1_000_000, intakePeak, exact.liveChunks());
        }
    }

    private void logCompletedLevels(LodSelector.Selection selection, int installedRoot) {
        int[] missing = new int[TileKey.MAX_LEVEL + 1];
        for (LodSelector.Request request : selection.missing()) missing[request.key().level()]++;
        // Walks from installedRoot down to level 0, so levels above the installed root are never
        // stamped here. A level already stamped keeps its first time even if tiles go missing
        // again later.
        for (int level = installedRoot; level >= 0; level--) {
            if (levelCompleteNanos[level] != 0 || missing[level] != 0) continue;
            levelCompleteNanos[level] = System.nanoTime();
            VoxelClient.LOGGER.info("LOD level {} has no missing tile after {} ms", level, (levelCompleteNanos[level] - openedNanos) / 1_000_000);
        }
    }

    /**
     * Counts missing requests at the given level or any higher, coarser level. For example, with
     * levels {0, 3, 4} missing and level 3, the result is 2.
     */
    private static int missingAtOrAbove(LodSelector.Selection selection, int level) {
        int count = 0;
        for (LodSelector.Request request : selection.missing()) {
            if (request.key().level() >= level) count++;
        }
        return count;
    }

    void report(Map<String, Object> values) {
        // Each time is converted to whole milliseconds since openedNanos, with null while the
        // milestone has not been reached.
        values.put("fullCoverageMs", firstCoverageNanos == 0 ? null : (firstCoverageNanos - openedNanos) / 1_000_000);
        values.put("holeFreeMs", holeFreeNanos == 0 ? null : (holeFreeNanos - openedNanos) / 1_000_000);
        values.put("farDetailMs", coarseCoverageNanos == 0 ? null : (coarseCoverageNanos - openedNanos) / 1_000_000);
        List<Long> levelMs = new ArrayList<>();
        // Gives one entry per level from 0 to MAX_LEVEL, with null for levels never completed.
        for (long nanos : levelCompleteNanos) levelMs.add(nanos == 0 ? null : (nanos - openedNanos) / 1_000_000);
        values.put("levelCompleteMs", levelMs);
        values.put("viewDetailMs", viewDetail.viewCompleteMs());
        values.put("visibleLevel0Ms", viewDetail.level0CompleteMs());
        values.put("intakeDrainedMs", intakeDrainedNanos == 0 ? null : (intakeDrainedNanos - openedNanos) / 1_000_000);
        values.put("intakePeakPending", intakePeak);
        if (BENCH_SECONDS > 0) {
            // The multiplication uses a long literal, so large second counts do not overflow int.
            values.put("viewDuringBench", viewDetail.window(System.nanoTime(), BENCH_SECONDS * 1_000_000_000L));
        }
    }

    void reportObserved(Map<String, Object> values) {
        values.put("observedRestoredMs", observedRestoredNanos == 0 ? null : (observedRestoredNanos - openedNanos) / 1_000_000);
        // Unlike the restore time, this stays 0 rather than null when the milestone was never
        // reached.
        values.put("observedNeverSeenAtRestore", observedNeverSeen);
    }
}
