package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;

import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/// A [TileStore] decorator that keeps the look log in step with cache writes:
/// looks are persisted before the tiles naming them, and a stored tile naming
/// looks the log does not know reads as missing.
public final class LookLogStore implements TileStore {
    private final TileStore delegate;
    private final LookLog looks;
    private final Consumer<String> log;
    /**
     * Latches on the first tile with unknown looks, so later ones are not logged.
     */
    private final AtomicBoolean reported = new AtomicBoolean();
    private final AtomicLong rejectedWrites = new AtomicLong();
    private volatile boolean rebuildLiteralNoise;

    /// Tiles already served as stale this session.
    private final Set<TileKey> staleOnce = ConcurrentHashMap.newKeySet();

    public LookLogStore(TileStore delegate, LookLog looks, Consumer<String> log) {
        this.delegate = delegate;
        this.looks = looks;
        this.log = log;
    }

    @Override
    public Optional<StoredTile> read(TileKey key) {
        Optional<StoredTile> stored = delegate.read(key);
        if (stored.isEmpty()) {
            return stored;
        }
        ColumnTile tile = stored.get().tile();
        // A tile naming looks this log does not know is rebuilt.
        return LookTiles.maxHandle(tile) >= looks.table().size()
                ? corrupt(key)
                : literalNoiseTransition(key, stored.get(), tile);
    }

    /**
     * Once set, the flag stays set for the rest of this store's life.
     */
    public void rebuildLiteralNoise() {
        rebuildLiteralNoise = true;
    }

    private Optional<StoredTile> corrupt(TileKey key) {
        if (reported.compareAndSet(false, true)) {
            log.accept("LOD cache holds tiles with unknown looks (" + key + "); rebuilding them");
        }
        return Optional.empty();
    }

    private Optional<StoredTile> literalNoiseTransition(
            TileKey key, StoredTile stored, ColumnTile tile) {
        // Tiles pass through unchanged unless the rebuild was requested, the tile holds literal
        // looks, and it is either noise-sourced or above level 0.
        if (!rebuildLiteralNoise
                || (tile.source() != TileSource.NOISE && tile.key().level() <= 0)
                || !LookTiles.hasLiteral(tile)) {
            return Optional.of(stored);
        }
        if (tile.source() == TileSource.NOISE) {
            // Noise-sourced tiles read as missing.
            return Optional.empty();
        }
        // Serve the stored tile as stale once per session so it gets rebuilt.
        return staleOnce.add(key) ? Optional.of(stored.asStale()) : Optional.of(stored);
    }

    @Override
    public Optional<long[]> readParts(TileKey key) {
        return delegate.readParts(key);
    }

    @Override
    public void prepareWrite(ColumnTile tile) {
        try {
            // Persisting here first means write() usually finds the looks already on disk.
            looks.persistUpTo(LookTiles.maxHandle(tile));
        } catch (java.io.UncheckedIOException ignored) {
            // Ignored here; write() rejects the tile if the looks still cannot
            // be saved.
        }
        delegate.prepareWrite(tile);
    }

    @Override
    public void write(ColumnTile tile, boolean stale, long[] parts) {
        try {
            looks.persistUpTo(LookTiles.maxHandle(tile));
        } catch (java.io.UncheckedIOException e) {
            // Refuse the write rather than cache a tile naming looks that are
            // not on disk.
            if (rejectedWrites.incrementAndGet() == 1) {
                log.accept("LOD cache look definitions could not be saved; new"
                        + " tiles remain drawable but are not cached: "
                        + e.getCause());
            }
            throw new CacheWriteRejectedException(e);
        }
        // Reached only once the looks this tile names are on disk.
        delegate.write(tile, stale, parts);
    }

    /// How many writes were refused; only the first is logged.
    public long rejectedWrites() {
        return rejectedWrites.get();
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
