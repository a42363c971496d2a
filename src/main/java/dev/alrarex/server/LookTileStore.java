package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.CacheWriteRejectedException;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileStore;

import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A tile store that persists the looks a tile references before the tile is written, and reads tiles
 * referencing looks the loaded table does not have as misses, so they are rebuilt.
 */
final class LookTileStore implements TileStore {

    private final TileStore delegate;
    private final LookStore looks;
    private final Consumer<String> log;
    /**
     * The unknown-look message is logged once per instance, and the scheduler view has its own
     * flag.
     */
    private final AtomicBoolean reported = new AtomicBoolean();
    // The scheduler's view: stale saved leaves with a full part map that were not built from noise
    // read as fresh.
    private final boolean deferSavedLeaves;

    LookTileStore(TileStore delegate, LookStore looks, Consumer<String> log) {
        // The plain store. Only schedulerView turns on the read-as-fresh rule.
        this(delegate, looks, log, false);
    }

    private LookTileStore(TileStore delegate, LookStore looks, Consumer<String> log, boolean deferSavedLeaves) {
        this.deferSavedLeaves = deferSavedLeaves;
        this.delegate = delegate;
        this.looks = looks;
        this.log = log;
    }

    /** The scheduler's own view of this store, sharing the delegate, the looks and the log. */
    LookTileStore schedulerView() {
        return new LookTileStore(delegate, looks, log, true);
    }

    static int maxHandle(ColumnTile tile) {
        return LookTiles.maxHandle(tile);
    }

    @Override
    public java.util.Optional<StoredTile> read(TileKey key) {
        var stored = delegate.read(key);
        // A handle at or past the table size names a look the loaded table does not have.
        if (stored.isPresent() && maxHandle(stored.get().tile()) >= looks.table().size()) {
            if (reported.compareAndSet(false, true)) {
                log.accept("LOD cache holds tiles with unknown looks (" + key + "); rebuilding them");
            }
            return java.util.Optional.empty(); // read as a miss, so the tile is built again
        }
        if (deferSavedLeaves && key.level() == 0 && stored.isPresent()) {
            var leaf = stored.get();
            // Applies only in the scheduler view and only to level-0 tiles. The copy keeps the
            // tile and parts and clears just the stale flag.
            if (leaf.stale() && leaf.parts().length >= 16
                    && leaf.tile().source() != TileSource.NOISE) {
                return java.util.Optional.of(new StoredTile(leaf.tile(), false, leaf.parts()));
            }
        }
        return stored;
    }

    @Override
    public java.util.Optional<long[]> readParts(TileKey key) {
        return delegate.readParts(key);
    }

    @Override
    public void prepareWrite(ColumnTile tile) {
        try {
            // A failure here is swallowed, because write tries again and rejects the tile then.
            looks.persistUpTo(maxHandle(tile));
        } catch (UncheckedIOException failed) {
            // Ignored here, the write itself rejects the tile if its looks are still not on disk
        }
        delegate.prepareWrite(tile);
    }

    @Override
    public void write(ColumnTile tile, boolean stale, long[] parts) {
        try {
            looks.persistUpTo(maxHandle(tile));
        } catch (UncheckedIOException unpersisted) {
            // A tile whose looks are not on disk must not be written
            throw new CacheWriteRejectedException(unpersisted);
        }
        // Reached only once every look the tile references is on disk, so a stored tile never
        // names a look that is missing after a restart.
        delegate.write(tile, stale, parts);
    }

    @Override
    public void markStale(TileKey key) {
        delegate.markStale(key);
    }

    @Override
    public void delete(TileKey key) {
        delegate.delete(key);
    }

    @Override
    public void awaitWriteCapacity() {
        delegate.awaitWriteCapacity();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
