package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

/**
 * Ad-hoc work the engine runs on its background pool when no due work is pending.
 */
public interface BackgroundProducer {
    /** A produced tile plus its decimation parts. */
    record Produced(ColumnTile tile, long[] parts) {}

    /** Next key to produce, or null when none is pending; the pool backs off briefly on null. */
    TileKey next();

    /** Produces the tile for one key, or null to skip it. */
    Produced produce(TileKey key);

    /** Called after each produce attempt for a {@link #next}-issued key, with whether a tile was stored. */
    default void completed(TileKey key, boolean stored) {}

    /** Progress estimate of this producer; NaN when not reported. */
    default double progress() {
        // NaN means "not reported", so callers must test it with Double.isNaN; no comparison with
        // NaN is ever true.
        return Double.NaN;
    }
}
