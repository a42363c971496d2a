/*
 * Runs a one-shot diagnostic that measures and compares terrain tile sources and writes the
 * results to the log. tick does the gating and the work that needs the server's live state on the
 * calling thread: player position, colour table, noise and saved sources, and the list of unloaded
 * chunk positions. It then hands everything to a background daemon thread running run. run calls
 * accuracy and parallel for the noise source, fetches client snapshots through snapshotClient on
 * the client thread, and finishes with readSaved. The level-0 noise tile built in run is later
 * used both for tile assembly and for compare, while Errors and Stats turn per-cell differences
 * into log summaries.
 */
package dev.alrarex.lod.source;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Opt-in probe comparing both tile sources and timing them.
 * <p>
 * Enable by launching the client with {@code -Dalrarex.probeSources=true}. Once the first
 * player has been present for a while on the integrated server, it builds noise tiles at
 * several levels, measures height accuracy per terrain class and parallel throughput, times
 * the client chunk snapshots within render distance, and reads the surrounding unloaded
 * chunks back from disk. For the home tile it compares noise against live chunk data and
 * saved against live snapshots. It runs once per session and writes its findings to the log.
 */
public final class SourcesProbe {
    /**
     * Counted only on ticks where at least one player is present, and never reset, so absences
     * just pause the count; 200 ticks is about ten seconds at the normal twenty ticks per second.
     */
    private static final int SETTLE_TICKS = 200;
    /** Radius of the saved-chunk sweep in chunks. */
    private static final int SAVED_RADIUS = 40;
    /** Number of ring tiles built concurrently for the parallel throughput measurement. */
    private static final int PARALLEL_TILES = 24;

    /**
     * Read once when the probe is constructed; Boolean.getBoolean is true only when the system
     * property's value is "true", ignoring case.
     */
    private final boolean enabled = Boolean.getBoolean("alrarex.probeSources");
    private int seenTicks;
    private boolean started;

    public void tick(MinecraftServer server) {
        // Checks run cheapest first. started stays true after the first run, so later calls return
        // here immediately, even if the probe thread later fails.
        if (!enabled || started || !(server instanceof IntegratedServer)) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        if (++seenTicks < SETTLE_TICKS) return;
        // Set before any probing work begins, so a failure further down cannot cause a second
        // attempt.
        started = true;

        // The first player's level and block position are captured here, so the background thread
        // works only from these values and never touches the player object.
        ServerPlayer player = players.getFirst();
        ServerLevel level = player.level();
        int blockX = player.getBlockX();
        int blockZ = player.getBlockZ();
        long tableStart = System.nanoTime();
        // Building the colour table is timed because the cost of creating it is one of the
        // reported figures.
        BlockColors colors = BlockColors.create();
        long tableNanos = System.nanoTime() - tableStart;
        VoxelClient.LOGGER.info("Sources probe: block colour table {} states ({} surface, {} water, {}) in {} ms",
                colors.size(), colors.count(1), colors.count(2),
                colors.textured() ? "texture averages" : "map colours",
                "%.1f".formatted(tableNanos / 1e6));
        TextureColors textures = TextureColors.current();
        if (textures != null) {
            // Printed only when TextureColors.current() returns a table; hex drops the alpha byte
            // and prints six hex digits.
            VoxelClient.LOGGER.info("Sources probe: texture averages sand #{}, stone #{}, grass_block (grey) #{}, lava #{}",
                    hex(textures, Blocks.SAND), hex(textures, Blocks.STONE),
                    hex(textures, Blocks.GRASS_BLOCK), hex(textures, Blocks.LAVA));
        }

        // Empty when the dimension has no noise source; run then skips every noise measurement and
        // passes null as the fallback tile to assembly.
        Optional<NoiseTileSource> noise = NoiseTileSource.forLevel(level, colors);
        SavedChunkSource saved = SavedChunkSource.forLevel(level, colors);
        // An arithmetic shift gives floor division, so negative coordinates map correctly: block
        // -1 lands in chunk -1, not chunk 0.
        int centerX = blockX >> 4;
        int centerZ = blockZ >> 4;
        List<long[]> unloaded = new ArrayList<>();
        // Scans an 81 by 81 square of chunks (6561 positions) around the player's chunk. Only
        // positions the server does not have loaded right now are kept, because those are the ones
        // that must be read back from disk.
        for (int dz = -SAVED_RADIUS; dz <= SAVED_RADIUS; dz++) {
            for (int dx = -SAVED_RADIUS; dx <= SAVED_RADIUS; dx++) {
                if (level.getChunkSource().getChunkNow(centerX + dx, centerZ + dz) == null) {
                    unloaded.add(new long[] {centerX + dx, centerZ + dz});
                }
            }
        }
        // A daemon thread does not keep the JVM alive on shutdown. Any exception is logged rather
        // than propagated, so a failing probe never disturbs the server tick.
        Thread.ofPlatform().name("alrarex-sources-probe").daemon().start(() -> {
            try {
                run(level.getMinY(), noise.orElse(null), saved, colors, blockX, blockZ, unloaded);
            } catch (Exception error) {
                VoxelClient.LOGGER.error("Sources probe failed", error);
            }
        });
    }

    /**
     * Works through noise tiles, client snapshots and saved reads in that order. noise may be
     * null, and the level-0 noise tile it builds becomes both the assembly fallback and one side
     * of compare.
     */
    private static void run(int minY, NoiseTileSource noise, SavedChunkSource saved,
                            BlockColors colors, int blockX, int blockZ,
                            List<long[]> unloaded) throws Exception {
        // Remains null when there is no noise source; TileAssembler.assemble then receives null
        // and compare is skipped.
        ColumnTile noiseTile0 = null;
        if (noise == null) {
            VoxelClient.LOGGER.info("Sources probe: no noise source for this dimension (exact data only)");
        } else {
            // Warm-up away from the measured tiles so the timings below reflect steady state.
            noise.build(new TileKey(3, (blockX >> 9) + 3, (blockZ >> 9) + 3), 0);
            noise.sampleFloors(new TileKey(0, (blockX >> 6) + 5, (blockZ >> 6) + 5),
                    NoiseTileSource.HeightPath.PER_CELL);
            noise.sampleFloors(new TileKey(2, (blockX >> 8) + 5, (blockZ >> 8) + 5),
                    NoiseTileSource.HeightPath.CORNERS_CHECKED);
            VoxelClient.LOGGER.info("Sources probe: noise heights {}",
                    noise.batched() ? "from density volumes (batched up to 4-block cells, cell corners above)"
                            : "from getBaseHeight per cell (density sampler unavailable)");

            // For each level the player's tile is sampled once on the PER_CELL reference path and
            // once on AUTO. Their per-cell absolute differences go into an Errors accumulator.
            for (int level = 0; level <= TileKey.MAX_LEVEL; level++) {
                TileKey key = TileKey.containing(level, blockX, blockZ);
                // Reference heights (plain per-cell getBaseHeight scan) vs the source's automatic
                // path, timed one after the other; the error line compares the two.
                long start = System.nanoTime();
                short[] reference = noise.sampleFloors(key, NoiseTileSource.HeightPath.PER_CELL);
                long referenceNanos = System.nanoTime() - start;
                start = System.nanoTime();
                short[] auto = noise.sampleFloors(key, NoiseTileSource.HeightPath.AUTO);
                long autoNanos = System.nanoTime() - start;
                Errors errors = new Errors();
                for (int i = 0; i < ColumnTile.CELLS; i++) errors.add(Math.abs(reference[i] - auto[i]));
                // Two builds of the same tile, timed separately.
                start = System.nanoTime();
                // The first build is kept for reporting; timing a second build of the same key
                // shows the cost of repeating a build. Only the level-0 tile is retained for
                // later.
                ColumnTile tile = noise.build(key, 1L);
                long first = System.nanoTime() - start;
                start = System.nanoTime();
                noise.build(key, 1L);
                long second = System.nanoTime() - start;
                if (level == 0) noiseTile0 = tile;
                VoxelClient.LOGGER.info("Sources probe: noise tile {} ({} blocks/cell): heights getBaseHeight {} ms, source path {} ms, error vs getBaseHeight {}; full tile {} ms and {} ms; {}",
                        key, key.cellBlocks(), "%.1f".formatted(referenceNanos / 1e6),
                        "%.1f".formatted(autoNanos / 1e6), errors,
                        "%.1f".formatted(first / 1e6), "%.1f".formatted(second / 1e6),
                        describe(tile));
            }
            // accuracy and parallel run only when a noise source exists. parallel runs for levels
            // 0, 1, 2, 3 and 6.
            accuracy(noise, blockX, blockZ);
            for (int level : new int[] {0, 1, 2, 3, 6}) parallel(noise, level, blockX, blockZ);
        }

        TileKey key0 = TileKey.containing(0, blockX, blockZ);
        // Minecraft.submit runs the lambda on the client thread, which is where client chunks must
        // be read. The probe thread then blocks on get until the snapshots come back.
        List<ChunkColumns> exact = Minecraft.getInstance().submit(() -> snapshotClient(colors, key0)).get();
        if (exact.size() == 0) {
            VoxelClient.LOGGER.warn("Sources probe: no client chunks loaded in {}", key0);
        } else {
            // Assembles the home tile from whichever of its chunks the client had loaded, passing
            // the noise tile, which may be null, as the other input.
            ColumnTile exactTile = TileAssembler.assemble(key0, minY, exact, noiseTile0, 2L);
            VoxelClient.LOGGER.info("Sources probe: exact tile {} from {} client chunks: {} {}",
                    key0, exact.size(), exactTile.source(), describe(exactTile));
            if (noiseTile0 != null) compare(noiseTile0, exactTile);
        }

        // Runs even when no client chunks were found; the fidelity comparison then finds nothing
        // to compare, and only the unloaded sweep produces data.
        readSaved(saved, exact, unloaded);
    }

    /** Coarse terrain classes for the accuracy study, distinct biome populations. */
    private enum Terrain { OCEAN, MOUNTAIN, FLAT, BADLANDS, OTHER }

    /** Vanilla biome ids classed as flat land. */
    private static final Set<String> FLAT_BIOMES = Set.of("plains", "sunflower_plains", "snowy_plains",
            "desert", "savanna", "beach", "snowy_beach", "river", "frozen_river", "swamp",
            "mangrove_swamp", "meadow", "mushroom_fields", "ice_spikes");

    /**
     * The order of the checks decides overlaps: an ocean flag wins over everything else, and
     * badlands wins over mountain. So "windswept_hills" becomes MOUNTAIN, "plains" becomes FLAT
     * and "forest" becomes OTHER.
     */
    private static Terrain terrain(NoiseSurfaceRules.BiomeTraits biome) {
        String path = biome.path();
        if (biome.ocean() || biome.deepOcean()) return Terrain.OCEAN;
        if (biome.badlands()) return Terrain.BADLANDS;
        if (biome.mountain() || path.endsWith("_peaks") || path.endsWith("_slopes")
                || path.startsWith("windswept") || path.equals("grove")) return Terrain.MOUNTAIN;
        if (FLAT_BIOMES.contains(path)) return Terrain.FLAT;
        return Terrain.OTHER;
    }

    /**
     * The order here sets the path index p used in accuracy and the order of its log lines.
     */
    private static final NoiseTileSource.HeightPath[] CORNER_PATHS = {
            NoiseTileSource.HeightPath.CORNERS_EXHAUSTIVE,
            NoiseTileSource.HeightPath.CORNERS_SEEDED,
            NoiseTileSource.HeightPath.CORNERS_RESEEDED,
            NoiseTileSource.HeightPath.CORNERS_CHECKED
    };

    /**
     * Accuracy study with per-terrain error distributions. Spots are picked from a 4x4 block of
     * level-6 tiles around the player, up to two per {@link Terrain} class plus the player's
     * position. For every level the tiles containing the spots are sampled with each path and
     * the error against the per-cell reference is aggregated per class, together with tile
     * times and corner statistics. Levels 0 to 2 add the batched path to the corner paths.
     */
    private static void accuracy(NoiseTileSource noise, int blockX, int blockZ) {
        // The loops below cover offsets -2 to 1 from the home level-6 tile, a 4x4 block in which
        // the home tile sits in the third row and third column rather than at the centre.
        TileKey home = TileKey.containing(6, blockX, blockZ);
        List<List<int[]>> byClass = new ArrayList<>();
        for (int i = 0; i < Terrain.values().length; i++) byClass.add(new ArrayList<>());
        for (int tz = -2; tz <= 1; tz++) {
            for (int tx = -2; tx <= 1; tx++) {
                TileKey key = new TileKey(6, home.x() + tx, home.z() + tz);
                // Class sampling uses CORNERS_RESEEDED heights, while the per-level class counts
                // further down are based on the PER_CELL reference heights instead.
                short[] floor = noise.sampleFloors(key, NoiseTileSource.HeightPath.CORNERS_RESEEDED);
                // Takes every seventh cell. Each cell is 64 blocks wide at level 6, so the +32
                // places the sample point at the cell's centre.
                for (int i = 0; i < ColumnTile.CELLS; i += 7) {
                    int x = key.minBlockX() + (i % ColumnTile.SIZE) * 64 + 32;
                    int z = key.minBlockZ() + (i / ColumnTile.SIZE) * 64 + 32;
                    // The biome is read one block below the higher of the floor and sea level, so
                    // ocean cells are classed from inside the water column rather than at the sea
                    // floor.
                    Terrain terrain = terrain(noise.biomeAt(x, Math.max(floor[i], noise.seaLevel()) - 1, z));
                    byClass.get(terrain.ordinal()).add(new int[] {x, z});
                }
            }
        }
        List<int[]> spots = new ArrayList<>();
        spots.add(new int[] {blockX, blockZ}); // the player's position
        StringBuilder found = new StringBuilder();
        for (Terrain terrain : Terrain.values()) {
            List<int[]> candidates = byClass.get(terrain.ordinal());
            found.append(' ').append(terrain).append('=').append(candidates.size());
            if (candidates.isEmpty()) continue;
            // Picks the candidates at one third and two thirds of the list. With 10 candidates
            // that is indices 3 and 6; with 2 it is 0 and 1; with 1 only index 0 is taken.
            spots.add(candidates.get(candidates.size() / 3));
            if (candidates.size() > 1) spots.add(candidates.get(candidates.size() * 2 / 3));
        }
        VoxelClient.LOGGER.info("Sources probe: accuracy spots (level-6 samples per class:{}): {}",
                found, spots.stream().map(spot -> spot[0] + "," + spot[1]).toList());

        for (int level = 0; level <= TileKey.MAX_LEVEL; level++) {
            List<NoiseTileSource.HeightPath> paths = new ArrayList<>();
            // The BATCHED path is measured only for levels 0 to 2. Higher levels use only the four
            // corner paths.
            if (level <= 2) paths.add(NoiseTileSource.HeightPath.BATCHED);
            paths.addAll(List.of(CORNER_PATHS));

            // Distinct tiles containing the spots at this level.
            List<TileKey> keys = new ArrayList<>();
            // Several spots often fall in the same tile at coarse levels, and keys.contains relies
            // on TileKey equality to sample each such tile only once.
            for (int[] spot : spots) {
                TileKey key = TileKey.containing(level, spot[0], spot[1]);
                if (!keys.contains(key)) keys.add(key);
            }

            long referenceNanos = 0;
            long[] pathNanos = new long[paths.size()];
            long[] rechecked = new long[paths.size()];
            long[] columns = new long[paths.size()];
            long[] corners = new long[paths.size()];
            long[] auditMisses = new long[paths.size()];
            long[] raised = new long[paths.size()];
            // Each row has one column per Terrain class plus a final column, at index
            // Terrain.values().length, that collects errors from all classes together.
            Errors[][] errors = new Errors[paths.size()][Terrain.values().length + 1];
            for (Errors[] row : errors) for (int i = 0; i < row.length; i++) row[i] = new Errors();
            int[] classCells = new int[Terrain.values().length];
            for (TileKey key : keys) {
                long start = System.nanoTime();
                short[] reference = noise.sampleFloors(key, NoiseTileSource.HeightPath.PER_CELL);
                referenceNanos += System.nanoTime() - start;
                Terrain[] classes = new Terrain[ColumnTile.CELLS];
                int cell = key.cellBlocks();
                for (int i = 0; i < ColumnTile.CELLS; i++) {
                    int x = key.minBlockX() + (i % ColumnTile.SIZE) * cell + cell / 2;
                    int z = key.minBlockZ() + (i / ColumnTile.SIZE) * cell + cell / 2;
                    // Every cell of every tile is classed from its reference height using the same
                    // below-surface rule as the spot search.
                    classes[i] = terrain(noise.biomeAt(x,
                            Math.max(reference[i], noise.seaLevel()) - 1, z));
                    ++classCells[classes[i].ordinal()];
                }
                for (int p = 0; p < paths.size(); p++) {
                    start = System.nanoTime();
                    short[] heights = noise.sampleFloors(key, paths.get(p));
                    pathNanos[p] += System.nanoTime() - start;
                    // Read immediately after the sampleFloors call it describes. When it is null,
                    // that path's counters simply stay unchanged.
                    NoiseTileSource.FloorStats stats = NoiseTileSource.lastStats();
                    if (stats != null) {
                        rechecked[p] += stats.rechecked();
                        columns[p] += stats.corners().columns();
                        corners[p] += stats.corners().cornersSampled();
                        auditMisses[p] += stats.corners().auditMisses();
                        raised[p] += stats.corners().raised();
                    }
                    for (int i = 0; i < ColumnTile.CELLS; i++) {
                        int error = Math.abs(heights[i] - reference[i]);
                        errors[p][classes[i].ordinal()].add(error);
                        errors[p][Terrain.values().length].add(error);
                    }
                }
            }
            // classCells indices 0 to 4 follow the enum order OCEAN, MOUNTAIN, FLAT, BADLANDS,
            // OTHER. This is the order in which the format string labels them.
            VoxelClient.LOGGER.info("Sources probe: accuracy level {} ({} blocks/cell), {} tiles, cells ocean {} mountain {} flat {} badlands {} other {}; getBaseHeight {} ms/tile",
                    level, 1 << level, keys.size(), classCells[0], classCells[1], classCells[2],
                    classCells[3], classCells[4], "%.1f".formatted(referenceNanos / 1e6 / keys.size()));
            for (int p = 0; p < paths.size(); p++) {
                // This is the denominator for the rechecked percentage. With 2 tiles and 300
                // rechecked cells, for example, the figure is 300 × 100 / (2 × CELLS).
                double cells = (double) keys.size() * ColumnTile.CELLS;
                VoxelClient.LOGGER.info("Sources probe: accuracy level {} {}: {} ms/tile, {} corner columns and {} corners/tile, audit misses {}, raised {}, rechecked {}%; all {}; ocean {}; mountain {}; flat {}; badlands {}; other {}",
                        level, paths.get(p), "%.1f".formatted(pathNanos[p] / 1e6 / keys.size()),
                        columns[p] / keys.size(), corners[p] / keys.size(), auditMisses[p], raised[p],
                        "%.2f".formatted(rechecked[p] * 100.0 / cells),
                        errors[p][Terrain.values().length], errors[p][Terrain.OCEAN.ordinal()],
                        errors[p][Terrain.MOUNTAIN.ordinal()], errors[p][Terrain.FLAT.ordinal()],
                        errors[p][Terrain.BADLANDS.ordinal()], errors[p][Terrain.OTHER.ordinal()]);
            }
        }
    }

    /** Error accumulator keeping all samples for distribution percentiles. */
    private static final class Errors {
        /**
         * Starts with room for 1024 samples and keeps every sample, so memory grows with the
         * number of cells compared.
         */
        private int[] values = new int[1024];
        private int count;

        void add(int error) {
            // Capacity doubles when the array is full, so each add costs constant time on average.
            if (count == values.length) values = Arrays.copyOf(values, count * 2);
            values[count++] = error;
        }

        @Override
        public String toString() {
            if (count == 0) return "n=0";
            // Sorts a copy, so toString can be called more than once and later adds still work.
            int[] sorted = Arrays.copyOf(values, count);
            Arrays.sort(sorted);
            long sum = 0;
            int exact = 0;
            int over4 = 0;
            for (int value : sorted) {
                sum += value;
                if (value == 0) ++exact;
                if (value > 4) ++over4;
            }
            // Percentiles use the nearest rank, index ceil(n·q)−1, clamped to the last element.
            // For n=20, p95 is sorted[18] and p99 is sorted[19], the worst value; for n=1 both are
            // sorted[0].
            return "n=%d mean %.2f p95 %d p99 %d worst %d exact %.1f%% >4 %.2f%%".formatted(
                    count, (double) sum / count, sorted[Math.min(count - 1, (int) Math.ceil(count * 0.95) - 1)],
                    sorted[Math.min(count - 1, (int) Math.ceil(count * 0.99) - 1)], sorted[count - 1],
                    exact * 100.0 / count, over4 * 100.0 / count);
        }
    }

    /**
     * Builds a ring of tiles around the player's tile concurrently on platform threads to
     * measure throughput, then rebuilds the first four serially and compares them cellwise
     * to check that the concurrent path is deterministic.
     */
    private static void parallel(NoiseTileSource noise, int level, int blockX, int blockZ) throws Exception {
        // Leaves two cores free, but never uses fewer than one thread: 8 cores give 6 threads, and
        // 2 cores give 1.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        TileKey center = TileKey.containing(level, blockX, blockZ);
        List<TileKey> keys = new ArrayList<>();
        // Fills square rings outward, skipping the centre tile. Ring 1 holds 8 tiles and ring 2
        // holds 16, so 24 tiles fill exactly two full rings.
        for (int ring = 1; keys.size() < PARALLEL_TILES; ++ring) {
            for (int dz = -ring; dz <= ring && keys.size() < PARALLEL_TILES; ++dz) {
                for (int dx = -ring; dx <= ring && keys.size() < PARALLEL_TILES; ++dx) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        keys.add(new TileKey(level, center.x() + dx, center.z() + dz));
                    }
                }
            }
        }
        long start = System.nanoTime();
        List<ColumnTile> tiles = new ArrayList<>();
        // Closing the ExecutorService in try-with-resources waits for submitted tasks to finish
        // before the timer stops.
        try (ExecutorService pool = Executors.newFixedThreadPool(threads,
                Thread.ofPlatform().daemon().factory())) {
            List<Future<ColumnTile>> jobs = new ArrayList<>();
            for (TileKey key : keys) jobs.add(pool.submit(() -> noise.build(key, 3L)));
            // Results are collected in submission order, so tiles.get(t) always belongs to
            // keys.get(t).
            for (Future<ColumnTile> job : jobs) tiles.add(job.get());
        }
        long elapsed = System.nanoTime() - start;

        int mismatches = 0;
        // Checks the first four keys, which are the ring-1 tiles at offsets (-1,-1), (0,-1),
        // (1,-1) and (-1,0).
        for (int t = 0; t < 4; t++) {
            // Rebuild serially and compare both surface heights and surface colours.
            ColumnTile serial = noise.build(keys.get(t), 3L);
            for (int i = 0; i < ColumnTile.CELLS; i++) {
                // A cell counts once as a mismatch whether its height, its colour, or both differ.
                if (serial.surface(i) != tiles.get(t).surface(i)
                        || serial.surfaceColor(i) != tiles.get(t).surfaceColor(i)) mismatches++;
            }
        }
        long columns = (long) keys.size() * ColumnTile.CELLS;
        // Milliseconds are whole numbers from integer division. Columns per second divides by the
        // elapsed time in seconds, using the wall time of the concurrent phase only.
        VoxelClient.LOGGER.info("Sources probe: noise parallel level {}: {} tiles ({} columns) on {} threads in {} ms, {} columns/s, {} ms/tile wall; parallel vs serial rebuild of 4 tiles: {} cell mismatches",
                level, keys.size(), columns, threads, elapsed / 1_000_000,
                (long) (columns / (elapsed / 1e9)), "%.1f".formatted(elapsed / 1e6 / keys.size()),
                mismatches);
    }

    /**
     * Snapshots the loaded chunks of the home tile on the client thread, and times snapshots of
     * all loaded chunks within render distance around it.
     */
    private static List<ChunkColumns> snapshotClient(BlockColors colors, TileKey key) {
        // This runs on the client thread through submit. With no client level, an empty list is
        // returned and run logs the warning.
        ClientLevel level = Minecraft.getInstance().level;
        List<ChunkColumns> tile = new ArrayList<>();
        if (level == null) return tile;
        for (int dz = 0; dz < 4; dz++) {
            for (int dx = 0; dx < 4; dx++) {
                // A level-0 tile covers 4x4 chunks starting at chunk key.x()*4. Because the last
                // argument is false, chunks that are not loaded come back null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(
                        key.x() * 4 + dx, key.z() * 4 + dz, ChunkStatus.FULL, false);
                if (chunk != null) tile.add(ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 2L));
            }
        }
        // Per-chunk cost over the render-distance neighbourhood around the centre of the home tile.
        int centerX = key.x() * 4 + 2;
        int centerZ = key.z() * 4 + 2;
        // The loop covers a square of (2r+1)² chunk positions; a render distance of 12 means 625
        // positions.
        int radius = Minecraft.getInstance().options.getEffectiveRenderDistance();
        List<Long> nanos = new ArrayList<>();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                LevelChunk chunk = level.getChunkSource().getChunk(
                        centerX + dx, centerZ + dz, ChunkStatus.FULL, false);
                if (chunk != null) {
                    long start = System.nanoTime();
                    // Home-tile chunks were already snapshotted above, which is part of why the
                    // log line calls these timings warm. The result is thrown away and only the
                    // time is kept.
                    ChunkSnapshots.fromChunk(chunk, colors, level.getLightEngine(), 2L);
                    nanos.add(System.nanoTime() - start);
                }
            }
        }
        if (!nanos.isEmpty()) {
            // Median and p95 use floor indices: with 625 samples they read sorted[312] and
            // sorted[593].
            long[] sorted = nanos.stream().mapToLong(Long::longValue).sorted().toArray();
            double mean = Arrays.stream(sorted).average().orElse(0);
            VoxelClient.LOGGER.info("Sources probe: client chunk snapshots (client thread, warm): {} chunks, mean {} us, median {} us, p95 {} us, max {} us",
                    sorted.length, "%.1f".formatted(mean / 1e3),
                    "%.1f".formatted(sorted[sorted.length / 2] / 1e3),
                    "%.1f".formatted(sorted[(int) (sorted.length * 0.95)] / 1e3),
                    "%.1f".formatted(sorted[sorted.length - 1] / 1e3));
        }
        return tile;
    }

    /**
     * Compares saved snapshots of the live home-tile chunks against the live ones, then reads
     * every unloaded position of the surrounding area back from disk and reports the counts
     * and throughput.
     */
    private static void readSaved(SavedChunkSource saved, List<ChunkColumns> exact,
                                  List<long[]> unloaded) throws Exception {
        // The same core-minus-two rule as parallel. The pool is handed to every saved.read call,
        // and its close waits for outstanding work.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        try (ExecutorService pool = Executors.newFixedThreadPool(threads,
                Thread.ofPlatform().daemon().factory())) {
            // Fidelity: the same positions the exact tile was built from, saved vs live.
            int compared = 0;
            int equalSurface = 0;
            int cells = 0;
            for (ChunkColumns live : exact) {
                // Reads one chunk at a time and waits for each, because this pass measures
                // fidelity, not speed. Chunks with nothing stored are left out of both counts.
                Optional<ChunkColumns> stored = saved.read(live.chunkX(), live.chunkZ(), 4L, pool).get();
                if (stored.isEmpty()) continue;
                compared++;
                // ChunkColumns.CELLS is the 16 x 16 columns of one chunk.
                for (int i = 0; i < ChunkColumns.CELLS; i++) {
                    ++cells;
                    // A column counts as equal only when both its surface height and its water
                    // height match the live snapshot.
                    if (stored.get().surface(i) == live.surface(i) && stored.get().water(i) == live.water(i)) {
                        ++equalSurface;
                    }
                }
            }
            VoxelClient.LOGGER.info("Sources probe: saved vs live snapshot of {} loaded chunks: {} of {} columns equal (surface and water)",
                    compared, equalSurface, cells);

            long start = System.nanoTime();
            // All reads are issued before any result is awaited, so they overlap on the pool and
            // the timing reflects concurrent throughput.
            List<CompletableFuture<Optional<ChunkColumns>>> reads = new ArrayList<>(unloaded.size());
            for (long[] position : unloaded) {
                reads.add(saved.read((int) position[0], (int) position[1], 5L, pool));
            }
            int found = 0;
            int surfaceCells = 0;
            for (CompletableFuture<Optional<ChunkColumns>> read : reads) {
                Optional<ChunkColumns> columns = read.get();
                if (columns.isEmpty()) continue;
                ++found;
                for (int i = 0; i < ChunkColumns.CELLS; i++) {
                    // Short.MIN_VALUE marks a column without a surface, the same marker that
                    // compare and describe check.
                    if (columns.get().surface(i) != Short.MIN_VALUE) ++surfaceCells;
                }
            }
            long elapsed = System.nanoTime() - start;
            VoxelClient.LOGGER.info("Sources probe: saved chunks: {} positions requested, {} read and scanned ({} surface columns), {} not saved, {} skipped, {} failed, in {} ms = {} chunks/s (IO worker read + {} parse/scan threads)",
                    unloaded.size(), found, surfaceCells, saved.missing(), saved.skipped(), saved.failed(),
                    elapsed / 1_000_000, (long) (found / (elapsed / 1e9)), threads);
        }
    }

    /**
     * Only cells where both tiles have a surface are compared. The water tallies skip cells where
     * neither tile has water.
     */
    private static void compare(ColumnTile noise, ColumnTile exact) {
        // Error in blocks over all cells and over "ground" cells (exact surface not leaves/wood).
        Stats all = new Stats();
        Stats ground = new Stats();
        int waterBoth = 0;
        int waterNoiseOnly = 0;
        int waterExactOnly = 0;
        int sameMaterial = 0;
        int cells = 0;
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            if (noise.surface(i) == Short.MIN_VALUE
                    || exact.surface(i) == Short.MIN_VALUE) continue;
            ++cells;
            int error = Math.abs(noise.surface(i) - exact.surface(i));
            all.add(error);
            byte material = exact.material(i);
            // 1 and 3 are leaves and wood (see MATERIAL_NAMES).
            if (material != 1 && material != 3) {
                ground.add(error);
            }
            // Counts cells where the exact tile's material equals the noise tile's material at the
            // same cell.
            if (material == noise.material(i)) ++sameMaterial;
            boolean noiseWater = noise.water(i) != Short.MIN_VALUE;
            boolean exactWater = exact.water(i) != Short.MIN_VALUE;
            if (noiseWater && exactWater) ++waterBoth;
            else if (noiseWater) ++waterNoiseOnly;
            else if (exactWater) ++waterExactOnly;
        }
        VoxelClient.LOGGER.info("Sources probe: noise vs exact on {} ({} cells): all cells {}; ground cells (exact surface not leaves/wood) {}; water both {}, noise only {}, exact only {}; same material {}%",
                exact.key(), cells, all, ground, waterBoth, waterNoiseOnly, waterExactOnly,
                "%.1f".formatted(cells == 0 ? 0 : sameMaterial * 100.0 / cells));
    }

    /**
     * min and max start at the extreme int values. They are replaced by 0 in the output when no
     * cell has a surface, so no sentinel value is printed.
     */
    private static String describe(ColumnTile tile) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        long sum = 0;
        int surfaces = 0;
        int water = 0;
        int[] materials = new int[16];
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // Water is counted for every cell, even where the surface is missing. Materials and
            // heights are counted only for cells with a surface.
            if (tile.water(i) != Short.MIN_VALUE) ++water;
            if (tile.surface(i) != Short.MIN_VALUE) {
                ++surfaces;
                min = Math.min(min, tile.surface(i));
                max = Math.max(max, tile.surface(i));
                sum += tile.surface(i);
                // Masking with 0xF keeps the index within the 16 entries of MATERIAL_NAMES,
                // whatever the byte's value.
                ++materials[tile.material(i) & 0xF];
            }
        }
        StringBuilder histogram = new StringBuilder();
        for (int m = 0; m < 16; m++) {
            if (materials[m] > 0) histogram.append(' ').append(MATERIAL_NAMES[m]).append('=').append(materials[m]);
        }
        return "surface cells %d, height %d..%d mean %.1f, water cells %d, materials:%s".formatted(
                surfaces, surfaces == 0 ? 0 : min, surfaces == 0 ? 0 : max,
                surfaces == 0 ? 0 : (double) sum / surfaces, water, histogram);
    }

    private static String hex(TextureColors textures, Block block) {
        return "%06X".formatted(textures.color(Block.getId(block.defaultBlockState())) & 0xFFFFFF);
    }

    /**
     * describe and compare both index this array directly by material number, so its order must
     * match the material numbering.
     */
    private static final String[] MATERIAL_NAMES = {
            "unknown", "leaves", "stone", "wood", "metal", "dirt", "lava", "deepslate",
            "snow", "sand", "terracotta", "nether", "water", "grass", "air", "illuminated"
    };

    /** Running error statistics of one comparison. */
    private static final class Stats {
        private int count;
        private long sum;
        private int worst;
        private int within4;

        /**
         * Keeps only running totals, so memory stays constant. within4 includes errors of exactly
         * 4, the complement of the >4 count in Errors.
         */
        void add(int error) {
            ++count;
            sum += error;
            worst = Math.max(worst, error);
            if (error <= 4) ++within4;
        }

        @Override
        public String toString() {
            if (count == 0) return "n=0";
            return "n=%d mean |error| %.2f blocks, worst %d, within 4 blocks %.1f%%".formatted(
                    count, (double) sum / count, worst, within4 * 100.0 / count);
        }
    }
}
