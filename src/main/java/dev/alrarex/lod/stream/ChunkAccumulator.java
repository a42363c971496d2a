package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * Per-tile index of chunk snapshots, keeping the newest generation of each chunk.
 */
public final class ChunkAccumulator<C> {
    /**
     * Tile to packed chunk coordinates to snapshot.
     */
    private final ConcurrentHashMap<TileKey, ConcurrentHashMap<Long, C>> byTile = new ConcurrentHashMap<>();
    private final ToLongFunction<? super C> generationOf;
    private final Consumer<TileKey> invalidate;

    /**
     * @param generationOf reads a snapshot's generation
     * @param invalidate   called after the store changes, outside the store's compute
     */
    public ChunkAccumulator(ToLongFunction<? super C> generationOf, Consumer<TileKey> invalidate) {
        this.generationOf = Objects.requireNonNull(generationOf);
        this.invalidate = Objects.requireNonNull(invalidate);
    }

    /** The level-0 tile containing one chunk. */
    public static TileKey tileOf(int chunkX, int chunkZ) {
        // Chunk to block coordinates: chunk 5 starts at block 80.
        return TileKey.containing(0, chunkX << 4, chunkZ << 4);
    }

    /**
     * Records a snapshot for a chunk unless an equal-or-newer generation is already present.
     *
     * @return whether the offered snapshot was stored
     */
    public boolean offer(int chunkX, int chunkZ, C snapshot) {
        Objects.requireNonNull(snapshot);
        TileKey tile = tileOf(chunkX, chunkZ);
        long chunk = pack(chunkX, chunkZ);
        long generation = this.generationOf.applyAsLong(snapshot);
        // A one-element array, because the lambda cannot assign a local.
        boolean[] stored = new boolean[1];
        // The outer compute holds the tile's entry while the inner map is filled. A concurrent
        // forgetChunk or forget therefore cannot drop the inner map between lookup and insert.
        this.byTile.compute(tile, (key, chunks) -> {
            ConcurrentHashMap<Long, C> map = chunks != null ? chunks : new ConcurrentHashMap<>();
            map.compute(chunk, (c, old) -> {
                // Ties keep the resident snapshot.
                if(old != null && this.generationOf.applyAsLong(old) >= generation) {
                    return old; // an equal or newer generation is already resident
                }
                stored[0] = true;
                return snapshot;
            });
            return map;
        });
        // Invalidation runs after both computes return, so the callback may touch this
        // accumulator.
        if(stored[0]) {
            this.invalidate.accept(tile);
        }
        return stored[0];
    }

    /**
     * The current snapshots of one tile, as a stable copy safe to consume while the accumulator
     * keeps changing.
     */
    public List<C> chunks(TileKey level0) {
        ConcurrentHashMap<Long, C> chunks = this.byTile.get(level0);
        // Values are never null because offer rejects null.
        return chunks == null ? List.of() : List.copyOf(chunks.values());
    }

    /** Drops one chunk's snapshot, if any; an emptied tile leaves the index. */
    public void forgetChunk(int chunkX, int chunkZ) {
        long chunk = pack(chunkX, chunkZ);
        this.byTile.computeIfPresent(tileOf(chunkX, chunkZ), (key, chunks) -> {
            chunks.remove(chunk);
            // Returning null removes the tile from the index.
            return chunks.isEmpty() ? null : chunks;
        });
    }

    /** Drops every snapshot of one tile; the tile leaves the index. */
    public void forget(TileKey level0) {
        this.byTile.remove(level0);
    }

    public int tileCount() {
        return this.byTile.size();
    }

    public int chunkCount() {
        // Under concurrent changes the sum is not a consistent total across tiles.
        int count = 0;
        for(ConcurrentHashMap<Long, C> chunks : this.byTile.values()) {
            count += chunks.size();
        }
        return count;
    }

    private static long pack(int chunkX, int chunkZ) {
        // X fills the high 32 bits. Z is masked so a negative z does not sign-extend over x: (1,
        // -1) packs to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
