/*
 * Regenerates 8x8-chunk windows near the first player through a virtual generator, compares the
 * result with the chunks saved on disk there, and logs match rates and generation costs. The work
 * starts only on an integrated server, once a player has been online for a number of ticks. tick
 * gathers the level, the generator, the saved-chunk source and several GeneratedChunks instances
 * on the server thread. It then hands them to one daemon thread, which runs run once per pass,
 * then parity between a fast and a reference tile path, then the genbench terrain hash in the
 * overworld only. run feeds each compared chunk to the Comparison and Trees accumulators, then
 * logs per-step costs, multi-threaded throughput and timed level-0 tiles.
 */
package dev.alrarex.lod.source;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.DevTools;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.store.TileRecords;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Experiment: regenerates windows of chunks around the player into a virtual level and compares
 * them column by column against the chunks saved on disk there, then logs generation costs.
 * Enabled with -Dalrarex.probeExactNoise.
 */
public final class ExactNoiseProbe {

    /**
     * Counted only on ticks when at least one player is online, so time spent with nobody
     * connected does not bring the start closer.
     */
    private static final int SETTLE_TICKS = 100;
    /**
     * Side of the square of saved chunks compared per window; all 4 x 4 = 16 must be readable or
     * the whole window is skipped.
     */
    private static final int COMPARED = 4;
    /**
     * Chunks generated beyond the compared square on each side, so no compared chunk sits on the
     * window edge. The log reports the decorated area as WINDOW - 2 = 6 per side, which still
     * covers the 4 compared chunks with one chunk to spare on each side.
     */
    private static final int MARGIN = 2;
    /** 8x8 virtual chunks per window: the compared chunks plus a margin on each side. */
    private static final int WINDOW = COMPARED + 2 * MARGIN;
    /**
     * Depths 1..4 below a matched ground block are compared one by one; the per-depth arrays in
     * Comparison hold SUBSURFACE_DEPTHS + 1 slots so depth d indexes them directly and slot 0
     * stays unused.
     */
    private static final int SUBSURFACE_DEPTHS = 4;
    /**
     * How far stoneDepth looks down from the ground; it is also the value returned when no stone
     * is found, so depths always fall in 0..16.
     */
    private static final int STONE_SEARCH = 16;

    /** Window origins in chunks, relative to the player chunk. */
    private static final int[][] OFFSETS = {
            {-26, -26}, {10, -26}, {-26, 10}, {10, 10}, {-8, -44}, {28, -8},
            {-44, -8}, {-8, 28}, {-36, -36}, {24, 24}, {24, -40}, {-40, 24}
    };

    /**
     * Read once when the object is built; Boolean.getBoolean is true only when the property is set
     * to "true", ignoring case.
     */
    private final boolean enabled = Boolean.getBoolean("alrarex.probeExactNoise");
    /** Full sweeps to run. */
    private final int passes = Math.max(1, Integer.getInteger("alrarex.probeExactNoisePasses", 1));
    /**
     * Incremented only after a player is present, because of the short-circuit in tick.
     */
    private int seenTicks;
    /**
     * Once true, every later tick returns at once, so the probe runs at most once per instance
     * even when it gave up for lack of a generator.
     */
    private boolean started;

    public void tick(MinecraftServer server) {
        // Checked on every tick, so a disabled probe costs one field read; dedicated servers never
        // run it.
        if (!enabled || started || !(server instanceof IntegratedServer)) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // ++seenTicks is evaluated only when the list is non-empty, so the probe starts on the
        // 100th tick that had a player, not the 100th tick overall.
        if (players.isEmpty() || ++seenTicks < SETTLE_TICKS) {
            return;
        }
        // Set before the generator lookup and any early return, so a failed lookup is not retried
        // on the next tick.
        started = true;
        // The first player in the list is the one whose chunk centres every window, tile block and
        // throughput grid below.
        ServerPlayer player = players.getFirst();
        ServerLevel level = player.level();
        // An empty result ends the probe after one log line; started is already true, so nothing
        // is retried.
        Optional<VirtualChunkGenerator> generator = VirtualChunkGenerator.forLevel(level);
        if (generator.isEmpty()) {
            VoxelClient.LOGGER.info("Exact noise probe: no virtual generator for {}", level.dimension());
            return;
        }
        BlockColors colors = BlockColors.create();
        SavedChunkSource saved = SavedChunkSource.forLevel(level, colors);
        // One GeneratedChunks per pass, so each pass's tile timings run on their own instance; a
        // null entry makes tiles return early for that pass.
        List<GeneratedChunks> generated = new ArrayList<>(passes);
        for (int pass = 0; pass < passes; pass++) {
            generated.add(GeneratedChunks.forLevel(level, colors).orElse(null));
        }
        // fast, reference and genbench are separate instances, so parity times each path with its
        // own terrain cache, as its log line states, and the genbench hash does not share state
        // with the others.
        GeneratedChunks fast = GeneratedChunks.forLevel(level, colors).orElse(null);
        GeneratedChunks reference = GeneratedChunks.forLevel(level, colors).orElse(null);
        GeneratedChunks genbench = GeneratedChunks.forLevel(level, colors).orElse(null);
        // Chunk coordinates are copied on the server thread before the worker starts, so every
        // pass uses the same centre even if the player moves.
        int centerX = player.chunkPosition().x();
        int centerZ = player.chunkPosition().z();
        // A daemon thread does not keep the JVM alive if the game exits while the probe is still
        // generating.
        Thread.ofPlatform().name("alrarex-exact-noise-probe").daemon().start(() -> {
            try {
                for (int pass = 0; pass < passes; pass++) {
                    VoxelClient.LOGGER.info("Exact noise probe: pass {} of {} (system load average {})",
                            pass + 1, passes,
                            String.format("%.1f", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
                    // Every pass reuses the same generator, saved source and centre, so pass
                    // results differ only by run-to-run variation and load, which the line above
                    // logs.
                    run(generator.get(), saved, colors, centerX, centerZ, generated.get(pass));
                }
                // Skipped when either instance could not be created; the two must be distinct
                // objects because reference switches its own path on.
                if (fast != null && reference != null) {
                    parity(fast, reference, centerX, centerZ);
                }
                // Only the overworld qualifies, because genbench uses fixed tile coordinates and
                // logs the level seed next to the hash.
                if (genbench != null && level.dimension() == Level.OVERWORLD) {
                    genbenchHash(genbench, level.getSeed());
                }
                VoxelClient.LOGGER.info("Exact noise probe: finished {} passes", passes);
            } catch (Exception | LinkageError error) {
                VoxelClient.LOGGER.error("Exact noise probe failed", error);
            }
            // Outside the try, so the watchdog run is stopped after a failure as well as after
            // success.
            DevTools.stopWatchdogRun("exact-noise probe finished");
        });
    }

    /**
     * Order matters: warm-up, windows compared and costed, summary logs, one ALL-steps window,
     * throughput, then tiles. The first half fills the accumulators; every log after the loop
     * reads their totals, so counts cover all windows of this pass.
     */
    private static void run(VirtualChunkGenerator generator, SavedChunkSource saved, BlockColors colors,
                            int centerX, int centerZ, GeneratedChunks generated) throws Exception {
        // Warm-up generation away from the measured windows.
        generator.generate(centerX + 300, centerZ + 300, 5, 1,
                VirtualChunkGenerator.Steps.VISIBLE, new VirtualChunkGenerator.Stats());
        // Three accumulators for three generator settings of the same windows: bare terrain, the
        // same terrain with banding off, and terrain with visible features.
        Comparison terrainOnly = new Comparison("terrain+surface");
        Comparison terrainFull = new Comparison("terrain+surface, whole columns filled");
        VirtualChunkGenerator.Stats full = new VirtualChunkGenerator.Stats();
        Comparison withFeatures = new Comparison("terrain+surface+visible features");
        Trees trees = new Trees();
        VirtualChunkGenerator.Stats none = new VirtualChunkGenerator.Stats();
        VirtualChunkGenerator.Stats visible = new VirtualChunkGenerator.Stats();
        // Only this Stats profiles features per id, which fills featureNanosById for the
        // costliest-feature list below.
        visible.profileFeatures = true;
        long snapshotNanos = 0;
        int snapshots = 0;
        int windows = 0;
        // Closing the pool in try-with-resources waits for its tasks, so no read is still running
        // when the summary is logged.
        try (ExecutorService io = Executors.newFixedThreadPool(4, Thread.ofPlatform().daemon().factory())) {
            for (int[] offset : OFFSETS) {
                int minX = centerX + offset[0];
                int minZ = centerZ + offset[1];
                SerializableChunkData[][] stored = new SerializableChunkData[COMPARED][COMPARED];
                ChunkColumns[][] storedColumns = new ChunkColumns[COMPARED][COMPARED];
                boolean complete = true;
                for (int dz = 0; dz < COMPARED && complete; dz++) {
                    for (int dx = 0; dx < COMPARED && complete; dx++) {
                        // Each read is waited on right away with get, so the 16 chunks are read
                        // one at a time even though the pool has 4 threads.
                        Optional<SerializableChunkData> data = saved.readParsed(minX + dx, minZ + dz, io).get();
                        if (data.isEmpty()) {
                            // The break leaves the inner loop and the complete check in the outer
                            // loop's condition stops it too, so reading ends at the first missing
                            // chunk.
                            complete = false;
                            break;
                        }
                        stored[dz][dx] = data.get();
                        // The saved chunk's column snapshot is built here so Trees can compare it
                        // later with the one taken from the decorated generated chunk.
                        storedColumns[dz][dx] = ChunkSnapshots.fromSaved(data.get(), saved.heights(),
                                saved.rules(), colors, 0);
                    }
                }
                if (!complete) {
                    VoxelClient.LOGGER.info("Exact noise probe: window at chunk {}, {} skipped "
                                    + "(not all {} chunks saved as FULL)", minX, minZ, COMPARED * COMPARED);
                    continue;
                }
                windows++;
                // The window starts MARGIN chunks before the compared square. Example: player
                // chunk (0, 0) and offset (-26, -26) give minX = -26, so generation covers chunks
                // -28..-21 and compared chunks -26..-23 sit at window offsets 2..5.
                VirtualWorldGenLevel bare = generator.generate(minX - MARGIN, minZ - MARGIN, WINDOW, 1,
                        VirtualChunkGenerator.Steps.NONE, none);
                // Same window generated again with visible decoration steps, into its own level;
                // its timings go to visible.
                VirtualWorldGenLevel decorated = generator.generate(minX - MARGIN, minZ - MARGIN, WINDOW, 1,
                        VirtualChunkGenerator.Steps.VISIBLE, visible);
                // The same window again with banding switched off, for whole columns.
                generator.band(false);
                VirtualWorldGenLevel whole = generator.generate(minX - MARGIN, minZ - MARGIN, WINDOW, 1,
                        VirtualChunkGenerator.Steps.NONE, full);
                generator.band(true);
                for (int dz = 0; dz < COMPARED; dz++) {
                    for (int dx = 0; dx < COMPARED; dx++) {
                        // The saved chunk is rebuilt for every comparison, with its section
                        // indices based on the saved level's lowest section.
                        ChunkBlocks real = ChunkBlocks.of(stored[dz][dx], saved.heights().getMinSectionY());
                        ChunkAccess bareChunk = bare.chunk(minX + dx, minZ + dz);
                        ChunkAccess decoratedChunk = decorated.chunk(minX + dx, minZ + dz);
                        // The same saved chunk is scored against all three generated versions, so
                        // the three Comparison logs cover identical columns and differ only by
                        // generator setting.
                        terrainOnly.compare(real, ChunkBlocks.of(bareChunk), colors);
                        terrainFull.compare(real, ChunkBlocks.of(whole.chunk(minX + dx, minZ + dz)), colors);
                        withFeatures.compare(real, ChunkBlocks.of(decoratedChunk), colors);
                        // Only the snapshot of the decorated chunk is timed; the average logged
                        // below divides by snapshots, one per compared chunk.
                        long start = System.nanoTime();
                        ChunkColumns virtualColumns = ChunkSnapshots.fromGenerated(decoratedChunk, colors,
                                saved.rules(), 0);
                        snapshotNanos += System.nanoTime() - start;
                        snapshots++;
                        trees.compare(storedColumns[dz][dx], virtualColumns, decorated, colors);
                    }
                }
            }
        }
        VoxelClient.LOGGER.info("Exact noise probe: {} windows of {} x {} compared chunks "
                        + "({} x {} generated, {} x {} decorated)",
                windows, COMPARED, COMPARED, WINDOW, WINDOW, WINDOW - 2, WINDOW - 2);
        terrainOnly.log();
        terrainFull.log();
        withFeatures.log();
        trees.log();
        logCosts("terrain only", none);
        logCosts("terrain only, whole columns", full);
        logCosts("visible features", visible);
        List<Map.Entry<String, LongAdder>> costly = new ArrayList<>(visible.featureNanosById.entrySet());
        // Sorts features by total nanoseconds, largest first, reading each LongAdder sum at sort
        // time.
        costly.sort((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()));
        StringBuilder top = new StringBuilder();
        // Divides by decorated chunks, at least 1, so a run with no decoration logs 0.00 instead
        // of dividing by zero. Example: 30 ms total over 100 decorated chunks prints 0.30.
        long decorated = Math.max(1, visible.decoratedChunks.sum());
        // At most 15 features are listed; fewer when fewer ids were profiled.
        for (Map.Entry<String, LongAdder> entry : costly.subList(0, Math.min(15, costly.size()))) {
            top.append(' ').append(entry.getKey()).append('=')
                    .append(String.format("%.2f", entry.getValue().sum() / 1e6 / decorated));
        }
        VoxelClient.LOGGER.info("Exact noise probe: costliest visible features, ms per decorated chunk:{}", top);
        VoxelClient.LOGGER.info("Exact noise probe: column snapshot of a generated chunk {} us",
                String.format("%.1f", snapshotNanos / 1000.0 / Math.max(1, snapshots)));
        VirtualChunkGenerator.Stats all = new VirtualChunkGenerator.Stats();
        long start = System.nanoTime();
        // One window with every decoration step, far from the measured windows, timed end to end
        // and costed by its own Stats.
        generator.generate(centerX + 200, centerZ - 200, WINDOW, 1,
                VirtualChunkGenerator.Steps.ALL, all);
        VoxelClient.LOGGER.info("Exact noise probe: one window with every decoration step in {} ms",
                (System.nanoTime() - start) / 1_000_000);
        logCosts("all steps", all);
        throughput(generator, centerX, centerZ);
        // Uses the GeneratedChunks of the current pass, which may be null.
        tiles(generated, centerX, centerZ);
    }

    /**
     * Times whole level-0 tiles: six by six on one thread, then 36 more on a pool of 10 threads.
     */
    private static void tiles(GeneratedChunks source, int centerX, int centerZ) throws Exception {
        // Null when GeneratedChunks.forLevel found nothing for this level; the pass then ends
        // without tile timings.
        if (source == null) {
            return;
        }
        // Tiles offset from the player's tile.
        int baseX = (centerX >> 2) + 60;
        int baseZ = (centerZ >> 2) - 60;
        long start = System.nanoTime();
        int canopy = 0;
        int split = 0;
        int count = 0;
        for (int dz = 0; dz < 6; dz++) {
            for (int dx = 0; dx < 6; dx++) {
                ColumnTile tile = source.generate(new TileKey(0, baseX + dx, baseZ + dz), 1);
                count++;
                // Tiles without runs contribute nothing to the split-cell total.
                if (tile.runs() != null) {
                    split += tile.runs().splitCells();
                }
                for (int i = 0; i < 4096; i++) {
                    // Material 1 is counted as a leaf top.
                    if (tile.material(i) == 1) {
                        canopy++;
                    }
                }
            }
        }
        // Time and ratios are averaged over count tiles. Example: 36 tiles give 36 x 4096 = 147456
        // columns as the leaf-top denominator, and split / count is integer division.
        VoxelClient.LOGGER.info("Exact noise probe: generated level-0 tile {} ms on one thread with "
                        + "the shared terrain cache ({} tiles from tile {},{}, {}% leaf tops, {} cells "
                        + "with runs per tile); {}",
                String.format("%.0f", (System.nanoTime() - start) / 1e6 / count), count, baseX, baseZ,
                String.format("%.1f", canopy * 100.0 / (count * 4096)),
                split / count, source.statsLine());
        start = System.nanoTime();
        try (ExecutorService pool = Executors.newFixedThreadPool(10, Thread.ofPlatform().daemon().factory())) {
            List<Future<?>> jobs = new ArrayList<>();
            for (int t = 0; t < 36; t++) {
                // t % 6 and t / 6 lay the 36 jobs out as a 6 x 6 block. It starts 8 tiles east of
                // the first block, so the two blocks share no tiles.
                TileKey key = new TileKey(0, baseX + 8 + t % 6, baseZ + t / 6);
                jobs.add(pool.submit(() -> source.generate(key, 1)));
            }
            for (Future<?> job : jobs) {
                // get waits for each tile in turn and rethrows a failed generation as
                // ExecutionException, which ends this pass through run's throws clause.
                job.get();
            }
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        VoxelClient.LOGGER.info("Exact noise probe: 36 generated level-0 tiles on 10 threads in {} s = {} "
                        + "tiles/s ({} output chunks/s); {}",
                String.format("%.2f", seconds), String.format("%.1f", 36 / seconds),
                String.format("%.0f", 36 * 16 / seconds), source.statsLine());
    }

    /** Blocks of 2x2 tiles, relative to the player's tile, generated by both paths in {@link #parity}. */
    private static final int[][] PARITY_BLOCKS = {{40, 0}, {-60, 30}, {10, -70}, {-30, -40}};

    /** The genbench test set: six by six level-0 tiles starting at tile (6, 3). */
    static final int GENBENCH_ORIGIN_X = 6;
    /**
     * Unlike the window and parity offsets, these are absolute tile coordinates, so the set is the
     * same wherever the player stands.
     */
    static final int GENBENCH_ORIGIN_Z = 3;
    static final int GENBENCH_SIDE = 6;

    /**
     * Generates the same tiles on the fast and on the reference path and compares their stored
     * encodings byte for byte, timing each path.
     */
    private static void parity(GeneratedChunks fast, GeneratedChunks reference, int centerX, int centerZ) {
        // Only the reference instance switches to its reference path; fast keeps its default.
        reference.reference(true);
        List<TileKey> keys = new ArrayList<>();
        for (int[] block : PARITY_BLOCKS) {
            for (int dz = 0; dz < 2; dz++) {
                for (int dx = 0; dx < 2; dx++) {
                    // Each PARITY_BLOCKS entry adds a 2 x 2 block of tiles, so the four entries
                    // give 16 keys around the player's tile.
                    keys.add(new TileKey(0, (centerX >> 2) + block[0] + dx, (centerZ >> 2) + block[1] + dz));
                }
            }
        }
        long referenceNanos = 0;
        long fastNanos = 0;
        int identical = 0;
        List<String> different = new ArrayList<>();
        for (TileKey key : keys) {
            // Per key, the reference path runs first and is timed from start to middle; the fast
            // path is timed from middle to the following read.
            long start = System.nanoTime();
            ColumnTile expected = reference.generate(key, 1);
            long middle = System.nanoTime();
            ColumnTile actual = fast.generate(key, 1);
            fastNanos += System.nanoTime() - middle;
            referenceNanos += middle - start;
            // Both tiles pass through the same encoder with the same arguments, so a byte-for-byte
            // match of the stored encodings counts as identical output.
            if (Arrays.equals(
                    TileRecords.encodeStored(expected, false, new long[0]),
                    TileRecords.encodeStored(actual, false, new long[0]))) {
                identical++;
            } else {
                // Mismatched tiles are listed as x,z so they can be looked up again.
                different.add(key.x() + "," + key.z());
            }
        }
        VoxelClient.LOGGER.info("Exact noise probe: production tiles, fast against reference generator "
                        + "paths: {} of {} identical{}; {} ms/tile fast, {} ms/tile reference "
                        + "(one thread, each with its own terrain cache)",
                identical, keys.size(),
                different.isEmpty() ? "" : " (different: " + different + ")",
                String.format("%.0f", fastNanos / 1e6 / keys.size()),
                String.format("%.0f", referenceNanos / 1e6 / keys.size()));
    }

    /**
     * Generates the genbench set with terrain hashing on and logs the combined hash and the upper
     * half of each tile's hash.
     */
    private static void genbenchHash(GeneratedChunks tiles, long seed) {
        // Called before any generation, so every tile below is generated with hashing on.
        tiles.hashTerrain();
        long[] hashes = new long[GENBENCH_SIDE * GENBENCH_SIDE];
        StringBuilder perTile = new StringBuilder();
        for (int dz = 0; dz < GENBENCH_SIDE; dz++) {
            for (int dx = 0; dx < GENBENCH_SIDE; dx++) {
                TileKey key = new TileKey(0, GENBENCH_ORIGIN_X + dx, GENBENCH_ORIGIN_Z + dz);
                // The returned tile is dropped; only the terrain hash recorded for the key is
                // used.
                tiles.generate(key, 0);
                long hash = tiles.terrainHash(key);
                // Hashes are stored row by row, index dz * 6 + dx, and combineHashes receives them
                // in that order.
                hashes[dz * GENBENCH_SIDE + dx] = hash;
                // Per tile only the upper 32 bits are printed, as 8 hex digits, while the combined
                // hash is printed in full as 16.
                perTile.append(' ').append(key.x()).append(',').append(key.z()).append(' ')
                        .append(String.format("%08x", hash >>> 32));
            }
        }
        VoxelClient.LOGGER.info("Exact noise probe: genbench set ({}x{} tiles from {},{}, seed {}): "
                        + "terrain hash {};{}",
                GENBENCH_SIDE, GENBENCH_SIDE, GENBENCH_ORIGIN_X, GENBENCH_ORIGIN_Z, seed,
                String.format("%016x", GeneratedChunks.combineHashes(hashes)), perTile);
    }

    /**
     * Averages cost per chunk, with each divisor raised to at least 1. A NONE run with no
     * decorated chunks therefore prints its feature cost divided by 1 instead of failing.
     */
    private static void logCosts(String label, VirtualChunkGenerator.Stats stats) {
        long chunks = Math.max(1, stats.terrainChunks.sum());
        long decorated = Math.max(1, stats.decoratedChunks.sum());
        StringBuilder failures = new StringBuilder();
        // Failure counts are appended as name=count in the map's iteration order.
        stats.failures.forEach((name, count) -> failures.append(' ').append(name).append('=').append(count.sum()));
        VoxelClient.LOGGER.info("Exact noise probe: costs ({}): biomes {} ms/chunk, terrain fill {} ms/chunk, "
                        + "surface rules {} ms/chunk over {} chunks (biome zoom skipped for {}% of lookups); "
                        + "decoration {} ms/chunk over {} chunks, {} features placed; feature failures:{}",
                label,
                String.format("%.2f", stats.biomeNanos.sum() / 1e6 / chunks),
                String.format("%.2f", stats.terrainNanos.sum() / 1e6 / chunks),
                String.format("%.2f", stats.surfaceNanos.sum() / 1e6 / chunks),
                stats.terrainChunks.sum(),
                String.format("%.1f", 100.0 * stats.zoomShortcuts.sum() / Math.max(1, stats.zoomCalls.sum())),
                String.format("%.2f", stats.featureNanos.sum() / 1e6 / decorated),
                stats.decoratedChunks.sum(), stats.placed.sum(),
                failures.isEmpty() ? " none" : failures);
    }

    /**
     * Generation throughput of 12x12 windows with several windows in flight at once, without and
     * with visible decoration.
     */
    private static void throughput(VirtualChunkGenerator generator, int centerX, int centerZ) throws Exception {
        // Runs NONE then VISIBLE, with 20 windows of 12 x 12 chunks on 10 threads, each with its
        // own Stats and pool.
        int threads = 10;
        int windows = 20;
        for (VirtualChunkGenerator.Steps steps : new VirtualChunkGenerator.Steps[] {
                VirtualChunkGenerator.Steps.NONE, VirtualChunkGenerator.Steps.VISIBLE}) {
            VirtualChunkGenerator.Stats stats = new VirtualChunkGenerator.Stats();
            long start = System.nanoTime();
            try (ExecutorService pool = Executors.newFixedThreadPool(threads, Thread.ofPlatform().daemon().factory())) {
                List<Future<?>> jobs = new ArrayList<>();
                for (int w = 0; w < windows; w++) {
                    // w % 5 and w / 5 place the windows on a 5 x 4 grid 160 chunks apart. X runs
                    // from centerX - 400 to centerX + 240 and Z from centerZ + 400 to centerZ +
                    // 880, so the 12-chunk windows never overlap.
                    int minX = centerX - 400 + (w % 5) * 160;
                    int minZ = centerZ + 400 + (w / 5) * 160;
                    // All jobs add into one Stats; the counters read here are LongAdders, which
                    // accept concurrent additions.
                    jobs.add(pool.submit(() -> generator.generate(minX, minZ, 12, 1, steps, stats)));
                }
                for (Future<?> job : jobs) {
                    job.get();
                }
            }
            double seconds = (System.nanoTime() - start) / 1e9;
            long terrain = stats.terrainChunks.sum();
            long decorated = stats.decoratedChunks.sum();
            // Rates are truncated to whole chunks per second, and decorated / windows is integer
            // division.
            VoxelClient.LOGGER.info("Exact noise probe: throughput ({}) on {} threads: {} windows of 12 x 12 "
                            + "in {} s = {} generated chunks/s, {} decorated chunks/s ({} decorated per window)",
                    steps, threads, windows, String.format("%.2f", seconds),
                    (long) (terrain / seconds), (long) (decorated / seconds),
                    decorated / windows);
        }
    }

    /**
     * Blocks of one chunk as an array of sections starting at minSectionY; null or missing
     * sections read as air.
     */
    private record ChunkBlocks(LevelChunkSection[] sections, int minSectionY) {
        /**
         * The array is sized to the highest saved section. Example: minSectionY -4 and a top
         * section at y 19 give 24 slots. Sections below minSectionY are dropped, and an empty
         * chunk still gets one null slot.
         */
        static ChunkBlocks of(SerializableChunkData data, int minSectionY) {
            int count = 0;
            for (SerializableChunkData.SectionData section : data.sectionData()) {
                count = Math.max(count, section.y() - minSectionY + 1);
            }
            LevelChunkSection[] sections = new LevelChunkSection[Math.max(count, 1)];
            for (SerializableChunkData.SectionData section : data.sectionData()) {
                int index = section.y() - minSectionY;
                if (index >= 0 && index < sections.length) {
                    sections[index] = section.chunkSection();
                }
            }
            return new ChunkBlocks(sections, minSectionY);
        }

        /**
         * A generated chunk supplies its own section array and lowest section directly.
         */
        static ChunkBlocks of(ChunkAccess chunk) {
            return new ChunkBlocks(chunk.getSections(), chunk.getMinSectionY());
        }

        BlockState state(int x, int y, int z) {
            // y >> 4 floors, so y = -1 maps to section -1, and y & 15 gives 15 within it.
            int index = (y >> 4) - minSectionY;
            if (index < 0 || index >= sections.length || sections[index] == null) {
                return Blocks.AIR.defaultBlockState();
            }
            return sections[index].getBlockState(x, y & 15, z);
        }

        /**
         * Returns the top block y of the highest section holding anything but air. Example: slot 5
         * with minSectionY -4 is section 1, giving 31. It returns Integer.MIN_VALUE when all
         * sections are air or null.
         */
        int topY() {
            for (int i = sections.length - 1; i >= 0; i--) {
                if (sections[i] != null && !sections[i].hasOnlyAir()) {
                    return ((minSectionY + i) << 4) + 15;
                }
            }
            return Integer.MIN_VALUE;
        }

        /**
         * Bottom block y of the lowest section slot, the lower bound of the ground scan.
         */
        int minY() {
            return minSectionY << 4;
        }
    }

    /**
     * Ground for the comparison: a surface block that is not part of a tree, a plant, a snow layer
     * or similar decoration.
     */
    private static boolean isGround(BlockState state, BlockColors colors) {
        // colors decides what counts as a surface at all; the tag and block checks below then
        // remove vegetation and similar blocks, so the scan passes down through trees and plants
        // to the terrain beneath.
        if (!colors.isSurface(state)) {
            return false;
        }
        return !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)
                && !state.is(Blocks.SNOW)
                && !state.is(Blocks.BROWN_MUSHROOM_BLOCK) && !state.is(Blocks.RED_MUSHROOM_BLOCK)
                && !state.is(Blocks.MUSHROOM_STEM) && !state.is(Blocks.PUMPKIN)
                && !state.is(Blocks.MELON) && !state.is(Blocks.CACTUS)
                && !state.is(Blocks.BAMBOO) && !state.is(Blocks.MANGROVE_ROOTS)
                && !state.is(Blocks.LILY_PAD) && !state.is(Blocks.MOSS_CARPET)
                && !state.is(Blocks.PALE_MOSS_CARPET) && !state.is(Blocks.BEE_NEST)
                && !state.is(Blocks.BIG_DRIPLEAF) && !state.is(Blocks.BIG_DRIPLEAF_STEM);
    }

    /**
     * Running totals for one generator setting, filled chunk by chunk and logged once at the end
     * of a pass.
     */
    private static final class Comparison {
        private final String label;
        private long columns;
        private long sameY;
        private long heightErrorSum;
        private long heightOver4;
        private long sameBlock;
        private long sameBlockAtSameY;
        private final long[] sameBelow = new long[SUBSURFACE_DEPTHS + 1];
        private final long[] comparedBelow = new long[SUBSURFACE_DEPTHS + 1];
        private long stoneCompared;
        private long stoneSame;
        private long stoneErrorSum;
        /**
         * Counts each mismatch of the ground block, keyed as "real->virtual" block paths.
         */
        private final Map<String, Integer> confusion = new HashMap<>();

        Comparison(String label) {
            this.label = label;
        }

        /**
         * Scores each of the 256 columns. Height and block are compared for every column with
         * ground on both sides. The blocks below and stone depth are compared only where both
         * grounds have the same y.
         */
        void compare(ChunkBlocks real, ChunkBlocks virtual, BlockColors colors) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int realY = ground(real, x, z, colors);
                    int virtualY = ground(virtual, x, z, colors);
                    // Columns without ground in either chunk are left out of every total,
                    // including columns.
                    if (realY == Integer.MIN_VALUE || virtualY == Integer.MIN_VALUE) {
                        continue;
                    }
                    columns++;
                    int error = Math.abs(realY - virtualY);
                    heightErrorSum += error;
                    if (error > 4) {
                        heightOver4++;
                    }
                    Block realBlock = real.state(x, realY, z).getBlock();
                    Block virtualBlock = virtual.state(x, virtualY, z).getBlock();
                    if (realBlock == virtualBlock) {
                        sameBlock++;
                    } else {
                        // Recorded even when the heights differ, so the top mismatches mix wrong
                        // blocks with blocks taken at different heights.
                        confusion.merge(name(realBlock) + "->" + name(virtualBlock), 1, Integer::sum);
                    }
                    if (error != 0) {
                        continue;
                    }
                    sameY++;
                    if (realBlock == virtualBlock) {
                        sameBlockAtSameY++;
                    }
                    for (int d = 1; d <= SUBSURFACE_DEPTHS; d++) {
                        comparedBelow[d]++;
                        // realY serves both chunks here, since the heights are equal at this
                        // point.
                        if (real.state(x, realY - d, z).getBlock() == virtual.state(x, realY - d, z).getBlock()) {
                            sameBelow[d]++;
                        }
                    }
                    // Each stone depth is measured from its own ground, so equal depths mean equal
                    // layers of soil above stone.
                    int realStone = stoneDepth(real, x, realY, z);
                    int virtualStone = stoneDepth(virtual, x, virtualY, z);
                    stoneCompared++;
                    if (realStone == virtualStone) {
                        stoneSame++;
                    }
                    stoneErrorSum += Math.abs(realStone - virtualStone);
                }
            }
        }

        private static int ground(ChunkBlocks blocks, int x, int z, BlockColors colors) {
            // Scans down from the top of the highest non-empty section. If topY returned
            // Integer.MIN_VALUE the loop never runs and the column has no ground.
            for (int y = blocks.topY(); y >= blocks.minY(); y--) {
                if (isGround(blocks.state(x, y, z), colors)) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }

        private static int stoneDepth(ChunkBlocks blocks, int x, int groundY, int z) {
            // Depth 0 is the ground block itself, so ground that is already stone or bedrock gives
            // 0.
            for (int d = 0; d < STONE_SEARCH; d++) {
                BlockState state = blocks.state(x, groundY - d, z);
                if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.BEDROCK)) {
                    return d;
                }
            }
            return STONE_SEARCH;
        }

        private static String name(Block block) {
            // Only the path part of the registry key is kept, without the namespace.
            return BuiltInRegistries.BLOCK.getKey(block).getPath();
        }

        void log() {
            // Divisors are at least 1, so an empty Comparison logs zeros instead of NaN.
            // Same-block-at-same-height is a share of sameY columns, not of all columns.
            double n = Math.max(1, columns);
            StringBuilder below = new StringBuilder();
            for (int d = 1; d <= SUBSURFACE_DEPTHS; d++) {
                below.append(" d").append(d).append('=')
                        .append(String.format("%.1f%%", sameBelow[d] * 100.0 / Math.max(1, comparedBelow[d])));
            }
            List<Map.Entry<String, Integer>> top = new ArrayList<>(confusion.entrySet());
            // Largest counts first; at most 12 mismatches are printed.
            top.sort((a, b) -> b.getValue() - a.getValue());
            VoxelClient.LOGGER.info("Exact noise probe: ground ({}) over {} columns: "
                            + "same height {}%, mean |dy| {}, >4 blocks {}%; "
                            + "same ground block {}% (at same height {}%); "
                            + "blocks below the ground at same height:{}; "
                            + "stone starts at the same depth {}% (mean |d| {}); "
                            + "top mismatches {}",
                    label, columns,
                    pct(sameY, n), String.format("%.2f", heightErrorSum / n), pct(heightOver4, n),
                    pct(sameBlock, n), pct(sameBlockAtSameY, Math.max(1, sameY)),
                    below, pct(stoneSame, Math.max(1, stoneCompared)),
                    String.format("%.2f", stoneErrorSum / (double) Math.max(1, stoneCompared)),
                    top.subList(0, Math.min(12, top.size())));
        }
    }

    /**
     * Per-column comparison of saved and generated column snapshots: top surface height, canopy
     * and trunk positions.
     */
    private static final class Trees {
        /**
         * Columns where both snapshots have a surface; every other total in Trees is a subset of
         * these.
         */
        private long cells;
        private long realCanopy;
        private long virtualCanopy;
        private long bothCanopy;
        private long canopyTopErrorSum;
        private long canopyTopWithin2;
        private long realTrunks;
        private long virtualTrunks;
        private long trunksExact;
        private long trunksNear;
        private long virtualTrunksNear;
        private long sameSurface;
        private long surfaceErrorSum;
        /**
         * For each saved trunk, the offset label of the nearest generated trunk, counted per
         * label.
         */
        private final Map<String, Integer> offsets = new HashMap<>();

        void compare(ChunkColumns real, ChunkColumns virtual, VirtualWorldGenLevel window, BlockColors colors) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = ChunkColumns.index(x, z);
                    // -32768 marks a column without a surface.
                    if (real.surface(i) == -32768 || virtual.surface(i) == -32768) {
                        continue;
                    }
                    cells++;
                    // The same surface difference serves the overall surface score and, where both
                    // columns are canopy, the canopy top score.
                    int error = Math.abs(real.surface(i) - virtual.surface(i));
                    surfaceErrorSum += error;
                    if (error == 0) {
                        sameSurface++;
                    }
                    boolean r = canopy(real, i);
                    boolean v = canopy(virtual, i);
                    if (r) {
                        realCanopy++;
                    }
                    if (v) {
                        virtualCanopy++;
                    }
                    if (r && v) {
                        bothCanopy++;
                        canopyTopErrorSum += error;
                        if (error <= 2) {
                            canopyTopWithin2++;
                        }
                    }
                    // A saved trunk is scored three ways: nearest generated offset, exact column,
                    // and within one column. Only the first looks up to 3 columns away.
                    if (trunk(real, i)) {
                        offsets.merge(nearestTrunk(virtual, x, z), 1, Integer::sum);
                        realTrunks++;
                        if (trunk(virtual, i)) {
                            trunksExact++;
                        }
                        if (trunkNear(virtual, x, z)) {
                            trunksNear++;
                        }
                    }
                    // The reverse check counts generated trunks with a saved trunk at or next to
                    // them.
                    if (trunk(virtual, i)) {
                        virtualTrunks++;
                        if (trunkNear(real, x, z)) {
                            virtualTrunksNear++;
                        }
                    }
                }
            }
        }

        /** Canopy: top material 1, or material 8 over a column that has a bottom set. */
        private static boolean canopy(ChunkColumns columns, int i) {
            return columns.material(i) == 1
                    || (columns.bottom(i) != -32768
                            && columns.material(i) == 8);
        }

        /** A trunk column: its bottom is set and equal to its ground. */
        private static boolean trunk(ChunkColumns columns, int i) {
            return columns.bottom(i) != -32768 && columns.ground(i) == columns.bottom(i);
        }

        /** The offset to the nearest trunk within 3 columns, as a label dx,dz, or "none". */
        private static String nearestTrunk(ChunkColumns columns, int x, int z) {
            // The scan ignores columns outside the chunk, so trunks near an edge have fewer
            // candidates. Ties keep the first hit in scan order, since only a strictly smaller
            // distance replaces it.
            String best = "none";
            int bestDistance = Integer.MAX_VALUE;
            for (int dz = -3; dz <= 3; dz++) {
                for (int dx = -3; dx <= 3; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    if (nx < 0 || nz < 0 || nx > 15 || nz > 15
                            || !trunk(columns, ChunkColumns.index(nx, nz))) {
                        continue;
                    }
                    int distance = dx * dx + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = dx + "," + dz;
                    }
                }
            }
            return best;
        }

        /** True if the column or one of its 8 neighbours within the chunk holds a trunk. */
        private static boolean trunkNear(ChunkColumns columns, int x, int z) {
            // The column itself is included in the search, since dx = dz = 0 is visited.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    if (nx >= 0 && nz >= 0 && nx <= 15 && nz <= 15
                            && trunk(columns, ChunkColumns.index(nx, nz))) {
                        return true;
                    }
                }
            }
            return false;
        }

        void log() {
            // The union of saved and generated canopy columns is the IoU denominator. Example: 100
            // saved, 80 generated and 60 shared give a union of 120 and an IoU of 50.0%.
            double union = Math.max(1, realCanopy + virtualCanopy - bothCanopy);
            List<Map.Entry<String, Integer>> top = new ArrayList<>(offsets.entrySet());
            top.sort((a, b) -> b.getValue() - a.getValue());
            VoxelClient.LOGGER.info("Exact noise probe: nearest generated trunk from each saved "
                            + "trunk (dx,dz=count): {}", top.subList(0, Math.min(12, top.size())));
            VoxelClient.LOGGER.info("Exact noise probe: trees over {} columns: "
                            + "canopy saved {}% generated {}%, overlap (IoU) {}%, saved canopy also "
                            + "generated {}%; canopy top |dy| mean {} (within 2 blocks {}%); "
                            + "trunks saved {} generated {}, saved trunks generated at the same "
                            + "column {}% or within 1 block {}%, generated trunks within 1 block "
                            + "of a saved one {}%; "
                            + "top surface same height {}%, mean |dy| {}",
                    cells, pct(realCanopy, cells), pct(virtualCanopy, cells),
                    pct(bothCanopy, union), pct(bothCanopy, Math.max(1, realCanopy)),
                    String.format("%.2f", canopyTopErrorSum / (double) Math.max(1, bothCanopy)),
                    pct(canopyTopWithin2, Math.max(1, bothCanopy)),
                    realTrunks, virtualTrunks, pct(trunksExact, Math.max(1, realTrunks)),
                    pct(trunksNear, Math.max(1, realTrunks)),
                    pct(virtualTrunksNear, Math.max(1, virtualTrunks)),
                    pct(sameSurface, Math.max(1, cells)),
                    String.format("%.2f", surfaceErrorSum / (double) Math.max(1, cells)));
        }
    }

    /**
     * Part as a percentage of whole, to one decimal; callers pass Math.max(1, ...) where the total
     * can be zero.
     */
    private static String pct(long part, double whole) {
        return String.format("%.1f", part * 100.0 / whole);
    }
}
