package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.util.Optional;

/**
 * The persistence contract for tiles, keyed by {@link TileKey}. Implementations own their
 * synchronization; read misses return {@link Optional#empty()}.
 */
public interface TileStore extends AutoCloseable {
    /** Loads a stored tile, or {@link Optional#empty()}. */
    Optional<StoredTile> read(TileKey key);

    /** Loads the decimation parts of a stored tile, or {@link Optional#empty()}. */
    default Optional<long[]> readParts(TileKey key) {
        // Reads the whole stored tile only to return its parts; a miss stays empty.
        // Implementations with a cheaper parts lookup can override this.
        return read(key).map(StoredTile::parts);
    }

    /** Stores a tile together with its stale flag and decimation parts. */
    void write(ColumnTile tile, boolean stale, long[] decimationParts);

    /** Writes a fresh tile with no decimation parts. */
    default void write(ColumnTile tile) {
        // Same as the three-argument write with stale false and StoredTile.NO_PARTS.
        write(tile, false, StoredTile.NO_PARTS);
    }

    /** Marks the tile's stored bytes as superseded. */
    void markStale(TileKey key);

    /** Removes the tile's stored bytes. */
    void delete(TileKey key);

    /** Blocks asynchronous writers while the implementation cannot accept more writes. */
    default void awaitWriteCapacity() {}

    /** Called before the caller encodes a write. */
    default void prepareWrite(ColumnTile tile) {}

    /** Forces previously admitted writes to the implementation's durable state. */
    void flush();

    /**
     * Redeclared without a checked exception, so try-with-resources on a TileStore needs no catch
     * of Exception.
     */
    @Override
    void close();
}
