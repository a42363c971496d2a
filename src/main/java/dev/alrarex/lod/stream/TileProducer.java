package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

/**
 * Produces the tile for one key.
 */
@FunctionalInterface
public interface TileProducer {
    /**
     * Returns the tile for one key for the given frame.
     */
    ColumnTile produce(TileKey key, long frame);
}
