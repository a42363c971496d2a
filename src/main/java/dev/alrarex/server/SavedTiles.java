package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.color.LookSpace;
import dev.alrarex.lod.source.ChunkColumns;
import dev.alrarex.lod.source.SavedChunkSource;
import dev.alrarex.lod.source.TileAssembler;
import dev.alrarex.lod.stream.ComputeBudget;
import dev.alrarex.lod.stream.TileProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Level-0 tiles from the saved chunks of one dimension: the chunks of a tile that the region index
/// names are read and parsed on the parser pool and assembled over a base, with one content hash per
/// chunk slot.
final class SavedTiles implements TileProducer {
    /// A tile with the content hashes of its 16 chunk slots, 0 where no saved chunk was read.
    record WithParts(ColumnTile tile, long[] parts) {}

    /// Longest wait for the chunk reads of one tile.
    private static final long READ_TIMEOUT_SECONDS = 30;

    private final SavedChunkSource source;
    private final RegionIndex index;
    private final TileProducer noise;
    private final int minY;
    private final LookSpace space;
    private final Executor parsers;
    private final boolean exposedWallBandsOnly;
    private final ComputeBudget budget;

    SavedTiles (SavedChunkSource source, RegionIndex index, TileProducer noise, int minY, LookSpace space,
            Executor parsers, boolean exposedWallBandsOnly, ComputeBudget budget) {
        this.source = source;
        this.index = index;
        this.noise = noise;
        this.minY = minY;
        this.space = space;
        this.parsers = parsers;
        this.exposedWallBandsOnly = exposedWallBandsOnly;
        this.budget = budget;
    }

    @Override public ColumnTile produce (TileKey key, long generation) {
        WithParts built = build(key, generation);
        return built == null ? null : built.tile();
    }

    /// The saved chunks of the tile over terrain from the seed where a chunk is missing; null when none is saved.
    WithParts build (TileKey key, long generation) {
        List<ChunkColumns> chunks = read(key, generation);
        if (chunks.isEmpty()) return null;
        // The base is asked for only when the saved chunks leave a slot open.
        ColumnTile base = noise != null && TileAssembler.coverage(key, chunks) != TileAssembler.FULL_COVERAGE
                ? noise.produce(key, generation) : null;
        return assemble(key, generation, chunks, base);
    }

    /// The saved chunks of the tile over `base`, which may be null; null when none is saved.
    WithParts buildOver (TileKey key, long generation, ColumnTile base) {
        List<ChunkColumns> chunks = read(key, generation);
        return chunks.isEmpty() ? null : assemble(key, generation, chunks, base);
    }

    private WithParts assemble (TileKey key, long generation, List<ChunkColumns> chunks, ColumnTile base) {
        ColumnTile tile = TileAssembler.assemble(key, minY, chunks, base, generation, space, source.rules());
        if (exposedWallBandsOnly) tile = PrivacyFilter.exposedWallsOnly(tile);
        long[] parts = new long[TileAssembler.CHUNKS_PER_SIDE * TileAssembler.CHUNKS_PER_SIDE];
        for (ChunkColumns chunk : chunks) parts[TileAssembler.slot(key, chunk.chunkX(), chunk.chunkZ())] = chunk.contentHash();
        return new WithParts(tile, parts);
    }

    /// The readable saved chunks of a level-0 tile; a chunk that fails to read is left out.
    private List<ChunkColumns> read (TileKey key, long generation) {
        if (key.level() != 0) return List.of();
        List<CompletableFuture<Optional<ChunkColumns>>> reads = new ArrayList<>();
        int side = TileAssembler.CHUNKS_PER_SIDE;
        for (int z = key.z() * side; z < (key.z() + 1) * side; z++)
            for (int x = key.x() * side; x < (key.x() + 1) * side; x++)
                if (index.saved(x, z)) reads.add(source.read(x, z, generation, parsers));
        if (reads.isEmpty()) return List.of();
        try {
            // Waiting gives this worker's CPU slot back, so the parsers it waits for can run.
            budget.await(CompletableFuture.allOf(reads.toArray(CompletableFuture[]::new)), READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (ExecutionException failed) {
            // Some read failed; the others are still used below.
        } catch (TimeoutException slow) {
            throw new IllegalStateException("saved chunks of " + key + " not read within " + READ_TIMEOUT_SECONDS + " s", slow);
        }
        List<ChunkColumns> chunks = new ArrayList<>();
        for (var read : reads) {
            if (read.state() == Future.State.SUCCESS) read.resultNow().ifPresent(chunks::add);
        }
        return chunks;
    }
}
