package dev.alrarex.lod.source;

/**
 * Finds where a column walk starts when the top of the column is a roof.
 * The result packs the start y in the low 32 bits with CUT and ROOF flags above.
 */
final class RoofSkip {
    /**
     * Flags sit at bits 32 and 33; y is masked to 32 bits so a negative y such as -5 does not
     * overwrite them, and the int cast restores -5.
     */
    private static final long CUT = 0x1_0000_0000L;
    private static final long ROOF = 0x2_0000_0000L;

    private RoofSkip() {}

    /**
     * Walk start for a column: {@code top} when it lies below the column's top
     * block, the top block when that is not a roof, else the first non-roof
     * cell under the roof (flagged ROOF), else the bottom of the top crust or the
     * column's top block when the roof reaches minY (flagged CUT).
     */
    static long start(ColumnScanner.Blocks blocks, int x, int z, int top, int ceilingY, int minY) {
        int y = ceilingY - 1; // the column's top block
        if (top < y) {
            // No flags are set when the walk starts below the column's top block.
            return top & 0xFFFFFFFFL;
        }
        if (y < minY || !roof(blocks, x, y, z)) {
            return y & 0xFFFFFFFFL; // top block is not a roof block: start on it
        }
        // descend through the run of blocks identical to the top one
        int crust = blocks.id(x, y, z);
        // The crust ends at the first different id or at a section whose flags are 0.
        while (--y >= minY && blocks.sectionFlags(y >> 4) != 0
                && blocks.id(x, y, z) == crust) {
        }
        int belowCrust = y;
        // skip whole sections flagged 4 from their top cell and probe the rest
        while (y >= minY) {
            // A section is only skipped from its top cell, so the jump lands on the top cell of
            // the section below.
            if ((y & 0xF) == 0xF && (blocks.sectionFlags(y >> 4) & ColumnScanner.ALL_SURFACE) != 0) {
                y -= 16;
                continue;
            }
            if (!roof(blocks, x, y, z)) {
                // The & binds before the |, so the masked y keeps the flag clear of its sign bits.
                return y & 0xFFFFFFFFL | ROOF;
            }
            y--;
        }
        // roof all the way down: clamp below the crust, or to the top block
        // when the crust itself reaches minY
        return (belowCrust >= minY ? belowCrust : ceilingY - 1) & 0xFFFFFFFFL | CUT;
    }

    static int y(long start) {
        return (int) start;
    }

    static boolean cut(long start) {
        return (start & CUT) != 0;
    }

    /** One above a start found under a roof, else Integer.MIN_VALUE. */
    static int underside(long start) {
        return (start & ROOF) != 0 ? (int) start + 1 : Integer.MIN_VALUE;
    }

    private static boolean roof(ColumnScanner.Blocks blocks, int x, int y, int z) {
        return blocks.sectionFlags(y >> 4) != 0 && SurfaceRules.kind(blocks.info(x, y, z)) != SurfaceRules.KIND_SKIP;
    }
}
