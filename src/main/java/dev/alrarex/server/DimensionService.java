/*
 * Builds and runs the LOD tile pipeline for one server dimension. start picks the foreground
 * producer and opens the dimension's tile cache. It then builds the scheduler, whose per-worker
 * mesher encodes each tile into a Built held in a shared map by key. When an importer or
 * generation producer exists, it attaches a Background for imports, generation and save rebuilds.
 * Each frame passes client requests to the scheduler and drains finished meshes, moving their
 * Built from the shared map into the ready map and delivering them. It evicts when resident bytes
 * exceed the budget. close stops save notifications, then the scheduler, then the cache.
 */
package dev.alrarex.server;

import dev.alrarex.VoxelCommon;
import dev.alrarex.lod.TileDownsampler;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.color.LookSpaces;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.source.DensityTileSource;
import dev.alrarex.lod.source.DimensionRules;
import dev.alrarex.lod.source.GeneratedChunks;
import dev.alrarex.lod.source.NoiseTileSource;
import dev.alrarex.lod.source.SavedChunkSource;
import dev.alrarex.lod.store.TileCache;
import dev.alrarex.lod.stream.ComputeBudget;
import dev.alrarex.lod.stream.LodWorld;
import dev.alrarex.lod.stream.TileProducer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/// Serves LOD tiles for one dimension: the tile scheduler, its tile cache and the background producers.
final class DimensionService implements TileService, AutoCloseable {
    /**
     * 256 MiB of resident tile data; eviction then targets nine tenths, 268435456 * 9 / 10 =
     * 241591910 bytes.
     */
    static final long RECORD_BUDGET = 256L << 20;
    /// Time limit for draining ready tiles each frame.
    private static final long DRAIN_NANOS = 4_000_000;

    final String dimension;
    private final ServerLevel level;
    private final LodWorld world;
    private final TileCache cache;
    private final ImportProducer importer;
    private final RegionIndex index;
    private final boolean noise;
    /**
     * Tiles encoded by workers but not yet drained; a later mesh of the same key replaces the
     * entry, and draining accepts only the entry whose generation matches.
     */
    private final ConcurrentHashMap<TileKey, Built> built;
    /**
     * Tiles already delivered, answering current; eviction removes entries through the callback
     * given to evict.
     */
    private final Map<TileKey, Built> ready = new HashMap<>();
    private long frame;
    private final IdleTimer idle = new IdleTimer(System::nanoTime);
    private GenerationProducer generation;
    private ChunkActivity activity;
    private Background background;
    private ConcurrentLinkedQueue<Long> saves;
    /**
     * Volatile because the Background supplier built in start reads it outside frame.
     */
    private volatile boolean requestsWaiting;

    private DimensionService (ServerLevel level, String dimension, LodWorld world, TileCache cache,
            ImportProducer importer, RegionIndex index, boolean noise, ConcurrentHashMap<TileKey, Built> built) {
        this.built = built;
        this.level = level;
        this.dimension = dimension;
        this.world = world;
        this.cache = cache;
        this.importer = importer;
        this.index = index;
        this.noise = noise;
    }

    static DimensionService start (ServerLevel level, BlockColors lookColors, LookSpaces spaces, LookStore looks,
            ServerConfig config, Executor parsers, ComputeBudget budget, Supplier<List<int[]>> players) throws IOException {
        String dimension = level.dimension().identifier().toString();
        Path regionFolder = DimensionType.getStorageFolder(
                level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        RegionIndex index = new RegionIndex(regionFolder);
        // Only when generated terrain is served: the noise source is tried first and the density
        // source is the fallback.
        Optional<TileProducer> chosenNoise = config.serveGeneratedTerrain() ? NoiseTileSource.forLevel(level, lookColors)
                .<TileProducer>map(source -> source::build)
                .or(() -> DensityTileSource.forLevel(level, lookColors).map(source -> source::build)) : Optional.empty();
        TileProducer noise = chosenNoise.orElse(null);
        // Saved chunks are served only when configured; the builder also receives the noise
        // producer, which may be null.
        SavedTiles saved = config.serveSavedChunks() ? new SavedTiles(
                SavedChunkSource.forLevel(level, lookColors), index, noise,
                level.getMinY(), spaces.forLevel(0), parsers, config.exposedWallBandsOnly(), budget) : null;

        // The cache lives under the sanitized dimension name and is opened with the game version
        // name and the dimension's cache identity.
        TileCache cache = TileCache.open(looks.tilesDirectory().resolve(safe(dimension)),
                SharedConstants.getCurrentVersion().name(),
                DimensionRules.of(level.dimensionType()).cacheIdentity(dimension),
                TileCache.Options.defaults().withErrorSink((text, error) -> VoxelCommon.LOGGER.warn(text, error)));
        LookTileStore store = new LookTileStore(cache, looks, VoxelCommon.LOGGER::warn);
        // Filled in once the service exists; meshing may start before then.
        var owner = new Object() { volatile DimensionService service; };
        ConcurrentHashMap<TileKey, Built> built = new ConcurrentHashMap<>();
        boolean floatingRuns = DimensionRules.of(level.dimensionType()).uncappedTopRuns();
        LodWorld.Builder builder = LodWorld.builder()
                .store(saved != null && noise != null ? store.schedulerView() : store)
                .combiner((parent, children, generation) ->
                        TileDownsampler.downsample(parent, children, generation,
                                spaces.forLevel(parent.level()), floatingRuns))
                .mesherPerWorker(() -> tile -> {
                    DimensionService service = owner.service;
                    // Provisional state is decided per mesh, when the tile is encoded.
                    boolean provisional = service != null && service.provisional(tile.key(), tile.source());
                    Built result = Built.of(tile, provisional);
                    // put replaces any earlier Built for the key; draining later accepts only the
                    // one whose generation matches the mesh.
                    built.put(tile.key(), result);
                    return result.carrier();
                })
                // Drop encoded tiles whose meshes the scheduler discarded.
                .meshDiscarded(tile -> built.computeIfPresent(tile.key(),
                        (key, stored) -> stored.generation() == tile.generation() ? null : stored))
                .errorSink((text, error) -> VoxelCommon.LOGGER.warn(text, error))
                .workers(config.workers()).computeBudget(budget)
                .threadNamePrefix("alrarex server lod " + safe(dimension) + " ");
        TileProducer producer = foreground(saved, noise);
        if (producer != null) {
            builder.producer(producer);
        }
        LodWorld world = builder.build();
        // Imports exist only when saved chunks are served.
        ImportProducer importer = saved == null ? null : new ImportProducer(saved, index, store,
                regionFolder, players, config.maxRadiusChunks());
        GenerationProducer generation = null;
        // Exact generation needs all three settings plus a GeneratedChunks source for this level.
        if (config.exactGeneration() && config.serveGeneratedTerrain() && config.generationRadiusChunks() > 0)
            generation = GeneratedChunks.forLevel(level, lookColors)
                    .map(chunks -> new GenerationProducer(chunks, saved, store, players, config.generationRadiusChunks()))
                    .orElse(null);
        ChunkActivity activity = new ChunkActivity(level);
        Background background = null;
        // Save notifications are listened for only when saved tiles can be rebuilt.
        ConcurrentLinkedQueue<Long> saves = saved == null ? null : ChunkSaves.listen(level);
        // A Background is attached only when an importer or a generation producer exists.
        if (importer != null || generation != null) {
            // activity::busy returns the last sampled value, so it changes only when sampleServer
            // runs.
            background = new Background(importer, generation, activity::busy,
                    () -> { DimensionService service = owner.service; return service != null && service.requestsWaiting; }, saves,
                    saved, store);
            world.background(background);
        }

        DimensionService service = new DimensionService(level, dimension, world, cache, importer, index, noise != null, built);
        service.generation = generation;
        service.activity = activity;
        service.background = background;
        service.saves = saves;
        // Setting the holder last lets the mesher and the request supplier see a fully assigned
        // service.
        owner.service = service;
        VoxelCommon.LOGGER.info("LOD server: {} opened (saved chunks {}, terrain from the seed {}, exact generation {}, {} worker threads,"
                + " shared CPU limit {}, cache {})", dimension, saved != null, noise != null, generation != null,
                world.workerCount(), budget.limit(), cache.directory());
        return service;
    }

    /// Terrain from the seed serves requests when available; saved chunks otherwise.
    static TileProducer foreground (TileProducer saved, TileProducer noise) { return noise != null ? noise : saved; }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore:
     * "minecraft:the_nether" becomes "minecraft_the_nether".
     */
    private static String safe (String text) { return text.replaceAll("[^A-Za-z0-9._-]", "_"); }
    ServerLevel level () { return level; }

    boolean provisional (TileKey key, TileSource source) {
        // Exact tiles are never provisional; others are provisional while an unfinished import has
        // saved chunks under the key, or while generation plans the key.
        if (source == TileSource.EXACT) return false;
        if (importer != null && !importer.finished() && index.anySaved(key)) return true;
        // Reading the field once keeps the null check and the call on the same value.
        GenerationProducer planned = generation;
        return planned != null && planned.plans(key);
    }

    void sampleServer () { if (activity != null) activity.sample(); }

    @Override public boolean servable (TileKey key) {
        // A key must overlap the world limit and be backed by seed terrain or by at least one
        // saved chunk.
        return key.intersectsSquare(TileKey.WORLD_LIMIT_BLOCKS) && (noise || index.anySaved(key));
    }

    @Override public Built current (TileKey key) { return ready.get(key); }

    @Override public boolean outdated (TileKey key) { return world.isOutdated(key); }

    @Override public void frame (List<Request> requests, List<TileKey> held, boolean holdBackground, Consumer<Built> deliver) {
        frame++;
        requestsWaiting = !requests.isEmpty();
        // Requests are passed on whenever there are any, and otherwise every eighth frame.
        if (!requests.isEmpty() || frame % 8 == 0) world.request(requests, Request::key, Request::distance, request -> true, frame);
        // Held tiles are marked visible every eighth frame.
        if (frame % 8 == 0 && !held.isEmpty()) world.markVisible(held, frame);
        // Holds background work for one second, given in nanoseconds.
        if (holdBackground) world.holdBackground(1_000_000_000L);
        // Draining is bounded by bytes as well as by time.
        world.drainReady(64L << 20, DRAIN_NANOS, mesh -> {
            Built result = built.get(mesh.key());
            // Meshes whose Built was replaced by a newer generation or already removed are dropped
            // without delivery.
            if (result == null || result.generation() != mesh.generation()) return;
            // The two-argument remove leaves a newer Built that a worker stored in the meantime.
            built.remove(mesh.key(), result);
            ready.put(mesh.key(), result);
            deliver.accept(result);
        });
        // Over budget: evict down to nine tenths of it.
        if (world.residentBytes() > RECORD_BUDGET) world.evict(RECORD_BUDGET * 9 / 10, ready::remove);
        // Only frames with requests or held tiles reset the idle timer.
        if (!requests.isEmpty() || !held.isEmpty()) idle.busy();
    }

    /**
     * Lets callers outside frame reset the idle timer.
     */
    void occupied () { idle.busy(); }

    long idleNanos () { return idle.idleNanos(); }

    String statusLine () {
        return dimension + ": " + ready.size() + " ready, " + world.statsLine()
                + (importer == null ? "" : ", " + importer.statusLine());
    }

    /// The compact form of [#statusLine], with import, generation and save rebuild progress.
    String shortStatus () {
        LodWorld.Stats statistics = world.stats();
        return dimension + " queued " + statistics.queued() + " running " + statistics.running()
                + "/" + statistics.workers() + " ready " + ready.size()
                + (importer == null ? "" : " " + importer.statusLine())
                + (generation == null ? "" : " " + generation.statusLine())
                + (background == null ? "" : " saves rebuilt " + background.rebuilt())
                + (activity != null && activity.busy() ? " (server busy with chunks)" : "");
    }

    @Override public void close () {
        // Save notifications stop first; the cache closes even if closing the scheduler throws.
        ChunkSaves.stop(level, saves);
        try { world.close(); } finally { cache.close(); }
        VoxelCommon.LOGGER.info("LOD server: {} closed", dimension);
    }

    private static List<TileKey> keys (List<Request> requests) {
        List<TileKey> keys = new ArrayList<>(requests.size());
        for (Request request : requests) keys.add(request.key());
        return keys;
    }
}
