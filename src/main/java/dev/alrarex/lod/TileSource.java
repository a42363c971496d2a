package dev.alrarex.lod;

/**
 * The provenance of a tile's cells.
 */
public enum TileSource {
        /**
         * This is the only source for which LookTiles.map passes centred = true.
         */
        NOISE,

        MIXED,

        EXACT
}
