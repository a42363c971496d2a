package dev.alrarex.client.observed;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.TileCombiner;
import dev.alrarex.lod.stream.TileProducer;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

/// The seen-terrain store: a [TileStore] in front of the observed tile cache, for a server that
/// sends no LODs. Nothing can build the terrain again, so nothing seen is deleted:
/// - a tile the world invalidates is only hidden until it is written again, and its stored copy
///   stays on disk;
/// - when chunks of a tile arrive ([#dataArrived]) its stored copy is kept as the base the exact
///   chunks are laid over ([#baseProducer]), and the tile is pending until it is written;
/// - a coarse tile missing on disk is combined from the finer tiles below it ([#fillProducer]);
///   a tile with nothing seen under it is a known hole ([#knownEmpty]) until data arrives there.
public final class ObservedStore implements TileStore {
    private final TileStore delegate;
    private final TileCombiner combiner;
    private final Predicate<TileKey> mayHoldTilesBelow;

    /** Tiles the world invalidated; they read as missing until written again. */
    private final Set<TileKey> hidden = ConcurrentHashMap.newKeySet();
    /** Tiles whose chunks arrived and that were not written since. */
    private final Set<TileKey> pending = ConcurrentHashMap.newKeySet();
    /** The stored copy of each pending tile, the ground outside its arrived chunks. */
    private final Map<TileKey, ColumnTile> bases = new ConcurrentHashMap<>();
    /** Tiles with nothing seen in them or under them. */
    private final Set<TileKey> holes = ConcurrentHashMap.newKeySet();
    private final LongAdder diskHits = new LongAdder();
    private final LongAdder written = new LongAdder();
    private final LongAdder filled = new LongAdder();

    public ObservedStore(TileStore delegate, TileCombiner combiner, Predicate<TileKey> mayHoldTilesBelow) {
        this.delegate = delegate;
        this.combiner = combiner;
        this.mayHoldTilesBelow = mayHoldTilesBelow;
    }

    /// Exact chunks of `key` arrived: its stored copy becomes its base, it is pending, and it and
    /// its ancestors are no longer holes.
    public void dataArrived(TileKey key) {
        if (pending.add(key) && !bases.containsKey(key)) {
            stored(key).ifPresent(stored -> bases.put(key, stored.tile()));
        }
        seen(key);
    }

    /// The ground under partly arrived exact tiles: what was seen there before.
    public TileProducer baseProducer() {
        return (key, generation) -> {
            ColumnTile base = bases.get(key);
            return base != null ? base : hidden.contains(key) ? null : stored(key).map(StoredTile::tile).orElse(null);
        };
    }

    /// The last producer: a coarse tile combined from the stored tiles below it; null, and the
    /// key a known hole, when nothing was seen there.
    public TileProducer fillProducer() {
        return (key, generation) -> {
            ColumnTile tile = fill(key, generation);
            // A tile whose chunks arrived while it was being filled is no hole.
            if (tile == null && !pending.contains(key)) {
                holes.add(key);
            } else if (tile != null) {
                filled.increment();
            }
            return tile;
        };
    }

    private ColumnTile fill(TileKey key, long generation) {
        if (key.level() == 0 || !mayHoldTilesBelow.test(key)) return null;
        ColumnTile[] children = new ColumnTile[4];
        boolean any = false;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            TileKey child = key.child(quadrant);
            children[quadrant] = hidden.contains(child) ? null
                    : stored(child).map(StoredTile::tile).orElseGet(() -> fill(child, generation));
            any |= children[quadrant] != null;
        }
        return any ? combiner.combine(key, children, generation) : null;
    }

    /** The delegate's copy, counted as a disk hit when found. */
    private Optional<StoredTile> stored(TileKey key) {
        Optional<StoredTile> stored = delegate.read(key);
        if (stored.isPresent()) diskHits.increment();
        return stored;
    }

    private void seen(TileKey key) {
        for (TileKey at = key; at != null; at = at.parent()) holes.remove(at);
    }

    /** Whether nothing was seen in the tile or under it; the selector counts it as covered. */
    public boolean knownEmpty(TileKey key) {
        return holes.contains(key);
    }

    public int knownEmptyCount() {
        return holes.size();
    }

    public Collection<TileKey> pendingKeys() {
        return List.copyOf(pending);
    }

    public boolean pending(TileKey key) {
        return pending.contains(key);
    }

    /** The parts the stored copy was built from. */
    public Optional<long[]> storedParts(TileKey key) {
        return delegate.readParts(key);
    }

    /// Whether `parts` hold a chunk the stored parts lack or hold differently; chunks not known
    /// now (zero) do not count, since the stored copy keeps what was seen of them before.
    public static boolean differs(long[] parts, long[] stored) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != 0L && (i >= stored.length || stored[i] != parts[i])) return true;
        }
        return false;
    }

    public long diskHits() {
        return diskHits.sum();
    }

    public long written() {
        return written.sum();
    }

    public String statsLine() {
        return String.format(Locale.ROOT, "seen terrain: %d read from disk, %d written, %d combined from finer tiles, %d pending, %d holes",
                diskHits(), written(), filled.sum(), pending.size(), holes.size());
    }

    @Override
    public Optional<StoredTile> read(TileKey key) {
        return hidden.contains(key) ? Optional.empty() : stored(key);
    }

    @Override
    public Optional<long[]> readParts(TileKey key) {
        return hidden.contains(key) ? Optional.empty() : delegate.readParts(key);
    }

    @Override
    public void write(ColumnTile tile, boolean stale, long[] decimationParts) {
        TileKey key = tile.key();
        delegate.write(tile, stale, decimationParts);
        written.increment();
        hidden.remove(key);
        pending.remove(key);
        bases.remove(key);
        seen(key);
    }

    @Override
    public void markStale(TileKey key) {
        delegate.markStale(key);
    }

    /** Hides the tile instead: what was seen stays on disk until a newer tile replaces it. */
    @Override
    public void delete(TileKey key) {
        hidden.add(key);
    }

    @Override
    public void awaitWriteCapacity() {
        delegate.awaitWriteCapacity();
    }

    @Override
    public void prepareWrite(ColumnTile tile) {
        delegate.prepareWrite(tile);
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
