package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;

/**
 * Blanks wall bands that no neighbouring floor lies low enough to expose. A hidden subsurface band and
 * the rock band below it take the side colour and the top material; a hidden rock band alone takes the
 * subsurface band's colour and material.
 */
final class PrivacyFilter {

    private static final int NO_DEPTH = 255; // a band with this depth always counts as seen
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private PrivacyFilter() {
    }

    /** Blanks hidden wall bands; returns the same instance when nothing is blanked. */
    static ColumnTile exposedWallsOnly(ColumnTile tile) {
        var walls = tile.walls();
        if (walls == null) return tile;
        ColumnTile.Walls out = null;
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // A column with surface -32768 has no floor, so it has nothing to expose and is
            // skipped.
            if (!walls.has(i) || tile.surface(i) == ColumnTile.NO_SURFACE) continue;
            int top = floor(tile, i);
            if (top == Integer.MIN_VALUE) continue; // no floor, nothing to compare against
            // Read as unsigned, 0 to 255, where 255 is NO_DEPTH.
            int subDepth = walls.subDepth()[i] & 0xFF;
            int rockDepth = walls.rockDepth()[i] & 0xFF;
            // The lowest neighbouring floor: a band is seen when that floor lies below the band's top
            int lowest = Integer.MAX_VALUE;
            // Index i is x + z * 64, e.g. i 130 is x 2, z 2.
            int x = i % ColumnTile.SIZE, z = i / ColumnTile.SIZE;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= ColumnTile.SIZE || nz >= ColumnTile.SIZE) {
                    // Edge columns always count as seen, so they are never blanked.
                    lowest = Integer.MIN_VALUE; // neighbour outside the tile, treated as open
                    break;
                }
                int floor = floor(tile, ColumnTile.index(nx, nz));
                // A neighbour without a floor gives MIN_VALUE, which makes every band of this
                // column seen.
                lowest = Math.min(lowest, floor);
            }
            // Top 70 with subDepth 3 is seen when the lowest neighbouring floor is at most 66.
            boolean subSeen = subDepth == NO_DEPTH || lowest < top - subDepth;
            boolean rockSeen = rockDepth == NO_DEPTH || lowest < top - rockDepth;
            if (subSeen && rockSeen) continue;
            // Copied on the first change only, so a tile with nothing hidden comes back as the
            // same instance.
            if (out == null) out = walls.copy();
            // Hidden bands take the colour and material of the band above them
            if (!subSeen) {
                out.subColor()[i] = walls.sideColor()[i];
                out.subMaterial()[i] = topMaterial(tile, i);
                // -1 stored in a byte reads back as 255, NO_DEPTH, so a blanked band counts as
                // seen if filtered again.
                out.subDepth()[i] = -1;
                out.rockColor()[i] = walls.sideColor()[i];
                out.rockMaterial()[i] = topMaterial(tile, i);
                out.rockDepth()[i] = -1;
            } else {
                out.rockColor()[i] = walls.subColor()[i];
                out.rockMaterial()[i] = walls.subMaterial()[i];
                out.rockDepth()[i] = -1;
            }
        }
        // Only the walls plane changed, the runs are shared
        return out == null ? tile : tile.with(tile.runs(), out);
    }

    /** The height of the column's floor, or MIN_VALUE when it has none. */
    private static int floor(ColumnTile tile, int i) {
        if (tile.surface(i) == ColumnTile.NO_SURFACE) return Integer.MIN_VALUE;
        // A gap column has its floor in the ground planes
        if (tile.hasGap(i))
            return tile.ground(i) == ColumnTile.NO_GAP ? Integer.MIN_VALUE : tile.ground(i);
        // A column with a run bottom has no usable floor
        if (tile.runs() != null && tile.bottom(i) != ColumnTile.NO_GAP) return Integer.MIN_VALUE;
        return tile.surface(i);
    }

    private static byte topMaterial(ColumnTile tile, int i) {
        return tile.hasGap(i) ? tile.groundMaterial(i) : tile.material(i);
    }
}
