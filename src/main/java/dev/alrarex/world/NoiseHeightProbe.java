/*
 * tick starts the probe once, on an integrated server with at least one player, and run then works
 * on a daemon thread over a 128 by 128 grid of columns 16 blocks apart around the first player.
 * run times serial height sampling of the first 1024 columns, biome lookups for them and parallel
 * sampling of all 16,384 columns, then counts where serial and parallel heights differ. For
 * noise-based generators it also times the chunkSurfaceLevel and finalDensity samplers and
 * measures how far the surface estimate lies from the ocean-floor heights. sample is the shared
 * loop that fills both height arrays, and results only reach the log.
 */
package dev.alrarex.world;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * One-shot measurement of noise height sampling against the integrated server's generator, run on
 * a background thread behind {@code -Dalrarex.probeNoise=true}.
 *
 * <p>Times serial and parallel {@link ChunkGenerator#getBaseHeight} sampling over a grid centred on
 * the first player, checks that both give the same heights, times biome lookups, and for
 * {@link NoiseBasedChunkGenerator} compares the {@code chunkSurfaceLevel} estimate with the real
 * ocean floor and times {@code finalDensity}.
 */
public final class NoiseHeightProbe {
    /**
     * The grid spans 128 × 16 = 2048 blocks each way, 16,384 columns in all.
     */
    private static final int GRID = 128;
    private static final int SPACING = 16;
    private static final int COLUMNS = GRID * GRID;

    /**
     * Read once when the probe is constructed.
     */
    private final boolean enabled = Boolean.getBoolean("alrarex.probeNoise");
    private boolean started;

    public void tick(MinecraftServer server) {
        if (!enabled || started || !(server instanceof IntegratedServer)) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        // Set before the thread starts, so later ticks do nothing even if the probe fails.
        started = true;

        ServerPlayer player = players.getFirst();
        ServerLevel level = player.level();
        // Shifts the origin half the grid width to lower x and z: a player at x = 1000 gives
        // originX = 1000 − 1024 = −24.
        int originX = player.getBlockX() - (GRID * SPACING) / 2;
        int originZ = player.getBlockZ() - (GRID * SPACING) / 2;

        // Keeps sampling off the server thread; any exception is logged instead of escaping.
        Thread.ofPlatform().name("alrarex-noise-probe").daemon().start(() -> {
            try {
                run(level, originX, originZ);
            } catch (Exception e) {
                VoxelClient.LOGGER.error("Noise height probe failed", e);
            }
        });
    }

    private static void run(ServerLevel level, int originX, int originZ) throws Exception {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();

        // Warm-up pass, results discarded
        sample(generator, random, level, originX, originZ, 0, 256, new int[256], new int[256]);

        // The first 1024 indices are the first 8 grid rows; index 130, for example, lies 2 × 16 =
        // 32 blocks along x and 16 along z from the origin.
        int serialCount = 1024;
        int[] heights = new int[serialCount];
        int[] surface = new int[serialCount];

        long before = System.nanoTime();
        sample(generator, random, level, originX, originZ, 0, serialCount, heights, surface);
        long serialNanos = System.nanoTime() - before;

        BiomeResolver resolver = generator.getBiomeSource().createUncachedResolver(random);
        before = System.nanoTime();
        int biomeHashes = 0;
        for (int i = 0; i < serialCount; i++) {
            int x = originX + (i % GRID) * SPACING;
            int z = originZ + (i / GRID) * SPACING;
            // Shifting by 2 turns block coordinates into the 4-block quart cells biomes use,
            // flooring negatives: 37 becomes 9, −1 stays −1.
            Holder<Biome> biome = resolver.getNoiseBiome(x >> 2, heights[i] >> 2, z >> 2);
            // Summing hashes keeps the lookups from being unused work; integer overflow just
            // wraps.
            biomeHashes += biome.hashCode();
        }
        long serialBiomeNanos = System.nanoTime() - before;

        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        int[] parallelHeights = new int[COLUMNS];
        int[] parallelSurface = new int[COLUMNS];
        before = System.nanoTime();
        // Closing the ExecutorService in try-with-resources waits for submitted tasks to finish.
        try (ExecutorService pool = Executors.newFixedThreadPool(threads)) {
            List<Future<?>> futures = new ArrayList<>();
            // Ceiling division: 16,384 columns over 6 threads gives 2731 per task, and the last
            // range, 13,655 to 16,384, holds 2729.
            int chunk = (COLUMNS + threads - 1) / threads;
            for (int t = 0; t < threads; t++) {
                int start = t * chunk;
                int end = Math.min(COLUMNS, start + chunk);
                // Tasks write disjoint index ranges, so the shared arrays need no locking.
                futures.add(pool.submit(() -> sample(
                    generator, random, level, originX, originZ, start, end, parallelHeights, parallelSurface)));
            }
            for (Future<?> future : futures) {
                // get rethrows a task failure as ExecutionException, which run passes up to the
                // logging catch in tick.
                future.get();
            }
        }
        long parallelNanos = System.nanoTime() - before;

        int mismatches = 0;
        // Only the first 1024 indices are compared, since the serial arrays hold no more.
        for (int i = 0; i < serialCount; i++) {
            if (parallelHeights[i] != heights[i] || parallelSurface[i] != surface[i]) {
                mismatches++;
            }
        }

        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            NoiseRouter router = settings.noiseRouter();
            DensitySampler surfaceSampler = random.getSampler(router.chunkSurfaceLevel());
            DensitySampler densitySampler = random.getSampler(router.finalDensity());
            SamplerContext ctx = SamplerContext.EMPTY_UNCACHED;

            float[] surfaceResults = new float[COLUMNS];
            // Warm-up samples along the origin column; results are discarded before timing starts.
            for (int i = 0; i < 256; i++) {
                surfaceSampler.sampleValue(ctx, originX, 0, originZ + i);
            }
            before = System.nanoTime();
            for (int i = 0; i < COLUMNS; i++) {
                int x = originX + (i % GRID) * SPACING;
                int z = originZ + (i / GRID) * SPACING;
                surfaceResults[i] = surfaceSampler.sampleValue(ctx, x, 0, z);
            }
            long surfaceNanos = System.nanoTime() - before;

            for (int i = 0; i < 256; i++) {
                densitySampler.sampleValue(ctx, originX, 64, originZ + i);
            }
            before = System.nanoTime();
            float densitySink = 0f;
            for (int i = 0; i < COLUMNS; i++) {
                int x = originX + (i % GRID) * SPACING;
                int z = originZ + (i / GRID) * SPACING;
                // Density is sampled at each column's ocean-floor height from the parallel pass;
                // the sum is logged so the loop's results are used.
                densitySink += densitySampler.sampleValue(ctx, x, parallelHeights[i], z);
            }
            long densityNanos = System.nanoTime() - before;

            double totalError = 0.0;
            int maxError = 0;
            int within8 = 0;
            for (int i = 0; i < COLUMNS; i++) {
                // Rounds the estimate to an int before comparing it with the ocean floor: 62.6
                // against 60 gives an error of 3.
                int error = Math.abs(Math.round(surfaceResults[i]) - parallelHeights[i]);
                totalError += error;
                maxError = Math.max(maxError, error);
                if (error <= 8) {
                    within8++;
                }
            }
            VoxelClient.LOGGER.info(
                "Noise surface estimate: chunkSurfaceLevel {} us/column, mean |error| {} blocks, worst {}, within 8 blocks {}%; finalDensity {} us/point (sink {})",
                String.format("%.2f", surfaceNanos / 1000.0 / COLUMNS),
                String.format("%.1f", totalError / COLUMNS),
                maxError,
                String.format("%.1f", 100.0 * within8 / COLUMNS),
                String.format("%.2f", densityNanos / 1000.0 / COLUMNS),
                densitySink);
        }

        // Floor range covers all 16,384 parallel heights.
        int minFloor = Integer.MAX_VALUE;
        int maxFloor = Integer.MIN_VALUE;
        for (int y : parallelHeights) {
            minFloor = Math.min(minFloor, y);
            maxFloor = Math.max(maxFloor, y);
        }
        VoxelClient.LOGGER.info(
            "Noise height probe: "
                + "serial {} us/column (two heightmaps), biome {} us/column, parallel {} columns on {} threads in {} ms ({} columns/s), "
                + "determinism mismatches={}, floor range {}..{}, sea level {}, biome hash {}",
            String.format("%.1f", serialNanos / 1000.0 / serialCount),
            String.format("%.2f", serialBiomeNanos / 1000.0 / serialCount),
            COLUMNS,
            threads,
            parallelNanos / 1_000_000,
            (long) (COLUMNS / (parallelNanos / 1_000_000_000.0)),
            mismatches,
            minFloor,
            maxFloor,
            level.getSeaLevel(),
            biomeHashes);
    }

    private static void sample(
        ChunkGenerator generator,
        RandomState random,
        ServerLevel level,
        int originX,
        int originZ,
        int start,
        int end,
        int[] floorHeights,
        int[] surfaceHeights
    ) {
        // Fills indices start up to end − 1 with two getBaseHeight calls per column, so the serial
        // timing covers both heightmaps; both arrays must be at least end long.
        for (int i = start; i < end; i++) {
            int x = originX + (i % GRID) * SPACING;
            int z = originZ + (i / GRID) * SPACING;
            floorHeights[i] = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            surfaceHeights[i] = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
        }
    }
}
