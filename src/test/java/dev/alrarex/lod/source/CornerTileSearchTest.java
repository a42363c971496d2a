package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CornerTileSearchTest {
    private static final int BOTTOM = -64;
    private static final int CELL_HEIGHT = 8;
    private static final int CORNERS = 48;

    /** Ground up to y 70 everywhere, and a floating slab 100..109 over columns x, z in 8..20. */
    private static double density(int x, int y, int z) {
        double ground = 70 - y;
        boolean slab = x >= 8 && x <= 20 && z >= 8 && z <= 20;
        return slab ? Math.max(ground, Math.min(y - 100, 110 - y)) : ground;
    }

    private static short[] floors(CornerTileSearch.Mode mode) {
        short[] out = new short[16 * 16];
        CornerTileSearch.ColumnSampler sampler = (x, z, from, to, values, offset) -> {
            for (int c = from; c <= to; c++) {
                values[offset + c - from] = (float) density(x, BOTTOM + c * CELL_HEIGHT, z);
            }
        };
        // Columns every 4 blocks sit on the 4-block corner grid.
        new CornerTileSearch(4, CELL_HEIGHT, BOTTOM, CORNERS, BOTTOM).run(0, 0, 4, 16, sampler, mode, out);
        return out;
    }

    @Test
    void findsTheFloorCrossingAndTheSlabSeedingMisses() {
        short[] exhaustive = floors(CornerTileSearch.Mode.EXHAUSTIVE);
        short[] seeded = floors(CornerTileSearch.Mode.SEEDED);
        short[] reseeded = floors(CornerTileSearch.Mode.RESEEDED);
        int open = 0;
        int slab = 3 * 16 + 3;
        assertEquals(70, exhaustive[open]);
        assertEquals(110, exhaustive[slab]);
        // Seeded from the low neighbours, the search starts in the air under the slab.
        assertEquals(70, seeded[slab]);
        // The audit at column (4, 4) finds the slab and the raise pass spreads it.
        assertEquals(110, reseeded[slab]);
        for (int i = 0; i < exhaustive.length; i++) {
            assertEquals(exhaustive[i], reseeded[i], "column " + i);
        }
    }
}
