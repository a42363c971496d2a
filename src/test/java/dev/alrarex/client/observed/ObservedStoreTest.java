/*
 * Checks that an ObservedStore serves the newer of two written tiles after fresh data arrives for
 * their key. The store sits over a MemoryTileStore, with a producer lambda that returns null and a
 * predicate that is always false. The tile helper fills every cell with one surface height and no
 * water.
 */
package dev.alrarex.client.observed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.MemoryTileStore;
import dev.alrarex.lod.store.StoredTile;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The seen-terrain store in front of the observed tile cache. */
class ObservedStoreTest {
    private static final TileKey KEY = new TileKey(0, 0, 0);

    @Test
    void chunksArrivingAgainAfterTheTileWasWrittenAreLaidOverTheWrittenTile() {
        ObservedStore store = new ObservedStore(new MemoryTileStore(16), (key, parts, frame) -> null, key -> false);
        // The store writes surface 70 at generation 1, marks data arrived, then writes surface 80
        // at generation 2 and marks it again. The base producer must then give 80 at cell 0 and
        // not the first tile's 70.
        store.write(tile(70, 1), false, StoredTile.NO_PARTS);
        store.dataArrived(KEY);
        store.write(tile(80, 2), false, StoredTile.NO_PARTS);

        store.dataArrived(KEY);
        assertEquals(80, store.baseProducer().produce(KEY, 3).surface(0));
    }

    private static ColumnTile tile(int surface, long generation) {
        // Every array has ColumnTile.CELLS entries. The four not filled here stay zero, and the
        // generation goes last.
        short[] surfaces = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        Arrays.fill(surfaces, (short) surface);
        Arrays.fill(water, ColumnTile.NO_WATER);
        return new ColumnTile(KEY, -64, surfaces, water, new int[ColumnTile.CELLS], new int[ColumnTile.CELLS],
                new byte[ColumnTile.CELLS], new byte[ColumnTile.CELLS], TileSource.EXACT, generation);
    }
}
