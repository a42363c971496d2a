/*
 * Keeps tiles in a LinkedHashMap ordered by access, which drops the least-recently-used tile once
 * the count exceeds the capacity. Every method that touches the map is synchronized because reads
 * also reorder it. Flush and close have nothing to do.
 */
package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/// An in-memory `TileStore` with least-recently-used eviction.
public final class MemoryTileStore implements TileStore {

    private final int capacity;
    private final LinkedHashMap<TileKey, StoredTile> tiles;

    /// @param capacity the most tiles held before the least-recently-used one is dropped; must be at least 1
    public MemoryTileStore(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        // The true flag sets access order, so get moves an entry to the end; reads count as use
        // and must hold the lock.
        this.tiles = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TileKey, StoredTile> eldest) {
                // Checked after each put: with capacity 2, adding a third key drops whichever tile
                // was least recently read or written.
                return size() > MemoryTileStore.this.capacity;
            }
        };
    }

    @Override
    public synchronized Optional<StoredTile> read(TileKey key) {
        return Optional.ofNullable(tiles.get(key));
    }

    @Override
    public synchronized void write(ColumnTile tile, boolean stale, long[] parts) {
        tiles.put(tile.key(), new StoredTile(tile, stale, parts));
    }

    @Override
    public synchronized void markStale(TileKey key) {
        // Only a tile already held is changed; a missing key stays absent and is not created.
        tiles.computeIfPresent(key, (k, stored) -> stored.asStale());
    }

    @Override
    public synchronized void delete(TileKey key) {
        tiles.remove(key);
    }

    /// The number of tiles currently held.
    public synchronized int size() {
        return tiles.size();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
