package dev.alrarex.lod.source;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Generates level-0 tiles by running worldgen in memory, outside the live chunk map, through a
 * {@link VirtualChunkGenerator}; terrain chunks are cached and shared between overlapping tiles.
 */
public final class GeneratedChunks {
    /** Chunks of terrain generated around each tile so decoration sees its neighbours. */
    static final int MARGIN = 2;
    /** Terrain chunks kept between tiles; completed entries past this count are evicted least recently used first. */
    public static final int TERRAIN_CACHE_CHUNKS = 4096;
    /** Recently generated tiles kept for {@link #recent}. */
    static final int RECENT_TILES = 128;

    private final VirtualChunkGenerator generator;
    private final BlockColors colors;
    private final DimensionRules rules;
    private final Object lock = new Object();
    /**
     * Terrain chunks shared across tiles. Futures make claiming atomic, so overlapping
     * surroundings of concurrent tiles wait on a single generation each.
     */
    private final LinkedHashMap<Long, CompletableFuture<ProtoChunk>> terrain =
            new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<ProtoChunk>> eldest) {
                    // Only finished entries are evicted, so a chunk still being generated stays
                    // claimable and waitable. When the eldest entry is pending, nothing is removed
                    // and the map may run past the limit until that entry completes.
                    return size() > TERRAIN_CACHE_CHUNKS && eldest.getValue().isDone();
                }
            };
    private final LinkedHashMap<TileKey, ColumnTile> recent =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<TileKey, ColumnTile> eldest) {
                    // Access-ordered, so reads in recent() also reorder entries; both sides
                    // therefore lock on the map.
                    return size() > RECENT_TILES;
                }
            };
    private final VirtualChunkGenerator.Stats stats = new VirtualChunkGenerator.Stats();
    private final LongAdder tiles = new LongAdder();
    private final LongAdder tileNanos = new LongAdder();
    private final LongAdder terrainHits = new LongAdder();
    private final LongAdder terrainMisses = new LongAdder();
    private final LongAdder terrainSectionBytes = new LongAdder();
    private final LongAdder waitNanos = new LongAdder();
    private final LongAdder copyNanos = new LongAdder();
    private final LongAdder scanNanos = new LongAdder();
    private final LongAdder outputHeightmapNanos = new LongAdder();

    GeneratedChunks(VirtualChunkGenerator generator, BlockColors colors, DimensionRules rules) {
        this.generator = generator;
        this.colors = colors;
        this.rules = rules;
    }

    /** A generator for the level, or empty when no virtual chunk generator is available for it. */
    public static Optional<GeneratedChunks> forLevel(ServerLevel level, BlockColors colors) {
        return VirtualChunkGenerator.forLevel(level)
                .map(generator -> new GeneratedChunks(generator, colors, DimensionRules.of(level.dimensionType())));
    }

    /** Generates a level-0 tile, margin around it, decoration included, snapshots, merges. */
    public ColumnTile generate(TileKey key, long generation) {
        if (key.level() != 0) throw new IllegalArgumentException("Generated tiles are level 0: " + key);
        long start = System.nanoTime();
        // A level-0 tile covers 4 by 4 chunks. Key x 3 gives chunk x 12 to 15, and with MARGIN 2
        // the window runs from 10 to 17: size 8, 64 chunks.
        int minX = key.x() * 4;
        int minZ = key.z() * 4;
        int size = 4 + 2 * MARGIN;
        VirtualWorldGenLevel window = generator.window(minX - MARGIN, minZ - MARGIN);
        // claim every chunk of the window; chunks already claimed by another tile are only waited on
        CompletableFuture<ProtoChunk>[] futures = new CompletableFuture[size * size];
        boolean[] mine = new boolean[size * size];
        for (int i = 0; i < futures.length; i++) {
            // Window index is row-major: dx = i % size, dz = i / size.
            futures[i] = claim(minX - MARGIN + i % size, minZ - MARGIN + i / size, mine, i);
        }
        // every claimed future must be completed, otherwise later tiles touching that chunk would
        // block on it forever; after a failure the remaining claims are abandoned
        Throwable failure = null;
        for (int i = 0; i < futures.length; i++) {
            if (!mine[i]) continue;
            int chunkX = minX - MARGIN + i % size;
            int chunkZ = minZ - MARGIN + i / size;
            if (failure == null) {
                try {
                    generateClaimed(chunkX, chunkZ, futures[i]);
                } catch (RuntimeException | Error e) {
                    failure = e;
                }
            } else {
                abandon(chunkX, chunkZ, futures[i], failure);
            }
        }
        // Rethrown only after every claim of this tile is either completed or abandoned.
        if (failure instanceof RuntimeException rt) throw rt;
        if (failure instanceof Error error) throw error;
        long waitStart = System.nanoTime();
        // Also waits on chunks claimed by other tiles; join throws if that generation failed.
        for (CompletableFuture<ProtoChunk> future : futures) future.join();
        long copyStart = System.nanoTime();
        waitNanos.add(copyStart - waitStart);
        // private copies, so cached chunks are never readable half-decorated
        for (int i = 0; i < futures.length; i++) {
            int dx = i % size;
            int dz = i / size;
            // The outermost ring is a read-only neighbourhood. The writable inner 6 by 6 holds the
            // tile's own 4 by 4 plus one ring that decoration may write into.
            boolean writable = dx > 0 && dz > 0 && dx < size - 1 && dz < size - 1;
            window.put(generator.copyForDecoration(futures[i].join(), writable), writable);
        }
        copyNanos.add(System.nanoTime() - copyStart);
        // decoration over the writable inner ring
        for (int dz = 1; dz < size - 1; dz++) {
            for (int dx = 1; dx < size - 1; dx++) {
                generator.decorateChunk(window, window.chunk(minX - MARGIN + dx, minZ - MARGIN + dz), stats);
            }
        }
        // snapshot the tile's own chunks and merge them into the tile
        long scanStart = System.nanoTime();
        // Chunk hashes are combined in dz, dx order, so the tile hash depends on chunk order.
        long terrainHash = 17;
        List<ChunkColumns> chunks = new ArrayList<>(4 * 4);
        for (int dz = 0; dz < 4; dz++) {
            for (int dx = 0; dx < 4; dx++) {
                ChunkAccess chunk = window.chunk(minX + dx, minZ + dz);
                long primeStart = System.nanoTime();
                // Primed after decoration, so the heightmap includes decorated blocks; timed apart
                // from the rest of the scan.
                generator.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE));
                outputHeightmapNanos.add(System.nanoTime() - primeStart);
                if (terrainHashes != null) terrainHash = terrainHash * 31 + terrainHash(chunk);
                chunks.add(ChunkSnapshots.fromGenerated(chunk, colors, rules, generation));
            }
        }
        ColumnTile tile = TileAssembler.assemble(key, generator.minY(), chunks, null, generation,
                colors.space(), rules);
        scanNanos.add(System.nanoTime() - scanStart);
        synchronized (recent) {
            recent.put(key, tile);
        }
        if (terrainHashes != null) terrainHashes.put(key, terrainHash);
        tiles.increment();
        tileNanos.add(System.nanoTime() - start);
        return tile;
    }

    /**
     * Terrain hashes per tile, recorded only after {@link #hashTerrain()}; the hash covers every
     * block id of the tile's own chunks in the order they are walked.
     */
    private volatile Map<TileKey, Long> terrainHashes;

    void hashTerrain() {
        // Each call installs a new empty map, dropping hashes recorded so far.
        terrainHashes = new ConcurrentHashMap<>();
    }

    Long terrainHash(TileKey key) {
        // Null when hashing is off, or when the tile was not generated since hashing was turned
        // on.
        return terrainHashes == null ? null : terrainHashes.get(key);
    }

    static long combineHashes(long[] tileHashes) {
        long hash = 1;
        // The result depends on order; an empty array gives 1.
        for (long h : tileHashes) hash = hash * 1000003 + h;
        return hash;
    }

    /** Hash of every block id of one chunk in coordinate order. */
    static long terrainHash(ChunkAccess chunk) {
        long hash = 0x9E3779B97F4A7C15L;
        for (var section : chunk.getSections()) {
            if (section.hasOnlyAir()) {
                // An all-air section adds one fixed step instead of 4096 block steps, yet still
                // changes the hash, so its position counts.
                hash = hash * 0x100000001b3L + 1;
                continue;
            }
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Walked y, then z, then x.
                        hash = (hash ^ Block.getId(section.getBlockState(x, y, z))) * 0x100000001b3L;
                    }
                }
            }
        }
        return hash;
    }

    /** The tile just generated, when still around. */
    public ColumnTile recent(TileKey key) {
        synchronized (recent) {
            // Locked even for reads, because a get on an access-ordered map reorders it.
            return recent.get(key);
        }
    }

    /** The future to wait on, claiming the chunk for this tile when no tile has before. */
    private CompletableFuture<ProtoChunk> claim(int chunkX, int chunkZ, boolean[] mine, int index) {
        long packed = ChunkPos.pack(chunkX, chunkZ);
        // Lookup and insert happen under one lock, so each chunk has exactly one claimer; the get
        // also refreshes the entry's cache order.
        synchronized (lock) {
            CompletableFuture<ProtoChunk> future = terrain.get(packed);
            if (future != null) {
                terrainHits.increment();
                return future;
            }
            future = new CompletableFuture<>();
            terrain.put(packed, future);
            // The claiming tile alone must complete or abandon this future.
            mine[index] = true;
            terrainMisses.increment();
            return future;
        }
    }

    /** Generates a claimed chunk's terrain; on failure the future and its cache entry go too. */
    private void generateClaimed(int chunkX, int chunkZ, CompletableFuture<ProtoChunk> future) {
        try {
            ProtoChunk chunk = generator.terrainChunk(new ChunkPos(chunkX, chunkZ), stats);
            // serialized section sizes as this chunk's memory estimate
            long bytes = 0;
            for (var section : chunk.getSections()) {
                bytes += section.getSerializedSize();
            }
            terrainSectionBytes.add(bytes);
            // Completed only after the byte accounting, so a throw there still abandons the claim.
            future.complete(chunk);
        } catch (RuntimeException | Error e) {
            abandon(chunkX, chunkZ, future, e);
            // Rethrown so generate stops generating and abandons its remaining claims.
            throw e;
        }
    }

    /** Completes a claimed chunk's future exceptionally and drops its cache entry, so waiters never block on a dead job. */
    private void abandon(int chunkX, int chunkZ, CompletableFuture<ProtoChunk> future, Throwable error) {
        future.completeExceptionally(error);
        synchronized (lock) {
            // Removes only while the entry still maps to this future, leaving any later claim for
            // the same chunk in place.
            terrain.remove(ChunkPos.pack(chunkX, chunkZ), future);
        }
    }

    /** Flat per chunk overhead added to the measured section bytes. */
    static final int CHUNK_OVERHEAD_BYTES = 4096;

    /**
     * One summary line for the log, terrain cache size and byte estimate included (section bytes
     * measured by the generator, flat part added per chunk, see {@link #CHUNK_OVERHEAD_BYTES}).
     */
    public String statsLine() {
        long count = tiles.sum();
        long hits = terrainHits.sum();
        long misses = terrainMisses.sum();
        int cached;
        synchronized (lock) {
            cached = terrain.size();
        }
        // Average measured bytes per generated chunk plus the flat overhead. For example,
        // 2,000,000 bytes over 100 misses gives 20,000 + 4,096 = 24,096 bytes, printed as 24.1 KB.
        // Zero misses gives 0.
        double perChunk = misses == 0 ? 0.0 : terrainSectionBytes.sum() / (double) misses + CHUNK_OVERHEAD_BYTES;
        // Floors of 1 keep these averages at 0 instead of NaN before anything is counted.
        long terrainChunks = Math.max(1, stats.terrainChunks.sum());
        long decorated = Math.max(1, stats.decoratedChunks.sum());
        long tilesDone = Math.max(1, count);
        return String.format(Locale.ROOT,
                "generated %d tiles, %.0f ms/tile (worker time: waiting for other workers' chunks %.0f, copies %.0f, column scan %.0f),"
                        + " per terrain chunk biomes %.2f + fill %.2f + surface %.2f ms, decoration %.2f ms/chunk,"
                        + " terrain cache %d chunks (about %.0f MB at %.1f KB each), hit rate %.0f%%",
                count, count == 0 ? 0 : tileNanos.sum() / 1.0e6 / count,
                waitNanos.sum() / 1.0e6 / tilesDone, copyNanos.sum() / 1.0e6 / tilesDone, scanNanos.sum() / 1.0e6 / tilesDone,
                stats.biomeNanos.sum() / 1.0e6 / terrainChunks, stats.terrainNanos.sum() / 1.0e6 / terrainChunks,
                stats.surfaceNanos.sum() / 1.0e6 / terrainChunks, stats.featureNanos.sum() / 1.0e6 / decorated,
                cached, cached * perChunk / 1.0e6, perChunk / 1000.0,
                hits + misses == 0 ? 0 : 100.0 * hits / (hits + misses));
    }

    // generator reference mode and counter accessors
    void reference(boolean enabled) {
        generator.reference(enabled);
    }

    long tilesGenerated() {
        return tiles.sum();
    }

    long waitNanos() {
        return waitNanos.sum();
    }

    long copyNanos() {
        return copyNanos.sum();
    }

    long scanNanos() {
        return scanNanos.sum();
    }

    long outputHeightmapNanos() {
        return outputHeightmapNanos.sum();
    }

    long tileNanos() {
        return tileNanos.sum();
    }

    long terrainHits() {
        return terrainHits.sum();
    }

    long terrainMisses() {
        return terrainMisses.sum();
    }

    VirtualChunkGenerator.Stats generatorStats() {
        return stats;
    }

}
