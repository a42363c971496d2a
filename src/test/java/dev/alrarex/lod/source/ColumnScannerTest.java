package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColumnScannerTest {
    private static final int MIN_Y = -64;
    private static final int STONE = SurfaceRules.pack(SurfaceRules.KIND_SURFACE, 2, 0);
    private static final int DIRT = SurfaceRules.pack(SurfaceRules.KIND_SURFACE, 5, 0);
    private static final int WATER = SurfaceRules.pack(SurfaceRules.KIND_WATER, 0, SurfaceRules.TINT_WATER);

    /** One hand-made column from MIN_Y up, read at every x and z; section flags come from its cells. */
    private record Column(int[] infos) implements ColumnScanner.Blocks {
        Column() {
            this(new int[384]);
        }

        Column fill(int from, int to, int info) {
            for (int y = from; y <= to; y++) infos[y - MIN_Y] = info;
            return this;
        }

        @Override
        public int info(int x, int y, int z) {
            int i = y - MIN_Y;
            return i >= 0 && i < infos.length ? infos[i] : 0;
        }

        @Override
        public int sectionFlags(int sectionY) {
            int flags = ColumnScanner.ALL_SURFACE;
            for (int y = sectionY << 4; y < (sectionY + 1) << 4; y++) {
                int kind = SurfaceRules.kind(info(0, y, 0));
                flags |= kind == 1 ? ColumnScanner.MAY_SURFACE : kind == 2 ? ColumnScanner.MAY_WATER : 0;
                if (kind != 1) flags &= ~ColumnScanner.ALL_SURFACE;
            }
            return flags;
        }
    }

    @Test
    void readsTopRunMiddleAndGroundWithTheirWalls() {
        // Stone 70..79 over a cave, a 4-block ledge 62..65, a thin gap, then dirt over stone.
        Column column = new Column().fill(MIN_Y, 55, STONE).fill(56, 59, DIRT).fill(62, 65, STONE).fill(70, 79, STONE);
        ColumnScanner.Column out = new ColumnScanner.Column();
        ColumnScanner.scan(column, 0, 0, 200, MIN_Y, out);

        assertEquals(80, out.surface);
        assertEquals(70, out.bottom);
        assertEquals(1, out.middles);
        assertEquals(66, out.middleTop[0]);
        assertEquals(62, out.middleBottom[0]);
        assertEquals(60, out.ground);
        assertTrue(out.hasGap());
        // The wall chain starts on the ground's dirt and notes the change to stone.
        assertEquals(59, out.wallTopY);
        assertEquals(55, out.subY);
    }

    @Test
    void stopsAtWaterAndCapsDeepSolidRuns() {
        ColumnScanner.Column out = new ColumnScanner.Column();
        ColumnScanner.scan(new Column().fill(MIN_Y, 60, STONE).fill(61, 62, WATER), 0, 0, 200, MIN_Y, out);
        assertEquals(61, out.surface);
        assertEquals(63, out.water);
        assertEquals(Short.MIN_VALUE, out.bottom);

        // 40 solid blocks over a cave: the 24-block cap ends the walk before the cave is seen.
        ColumnScanner.scan(new Column().fill(MIN_Y, 0, STONE).fill(40, 79, STONE), 0, 0, 200, MIN_Y, out);
        assertEquals(80, out.surface);
        assertTrue(out.capped);
        assertEquals(Short.MIN_VALUE, out.bottom);
    }
}
