package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

/**
 * Builds a parent tile from its child tiles.
 *
 * @param key   the parent being built
 * @param parts the child tiles
 * @param frame the frame the build belongs to
 */
@FunctionalInterface
public interface TileCombiner {
    /**
     * Returns the tile for key, built from the supplied child tiles.
     */
    ColumnTile combine(TileKey key, ColumnTile[] parts, long frame);
}
