/*
 * Gathers and rewrites the per-cell color arrays of a ColumnTile. colorArrays lists the planes the
 * tile actually has: surface and water always, then runs ground, middles, the three wall planes,
 * tops and ceiling when present. The read-only scans handles, maxHandle and hasLiteral walk that
 * list. resolve and translate both go through map, which rebuilds the tile with new color arrays
 * from mapAll and mapMiddles and passes every non-color field through unchanged. Each mapped value
 * is given its cell's world block corner, the cell size and whether the tile's source is NOISE.
 */
package dev.alrarex.lod;

import dev.alrarex.lod.color.IntSet;
import dev.alrarex.lod.color.LookResolver;
import dev.alrarex.lod.color.LookTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Helpers that walk and rewrite every color plane a column tile carries.
 *
 * <p>This is the one place that knows the plane list, so adding a plane means
 * touching {@link #colorArrays} and {@link #map} here.
 */
public final class LookTiles {

        private LookTiles() {}

        /** Every color array a tile carries, in a stable order. */
        public static List<int[]> colorArrays(ColumnTile tile) {
                List<int[]> arrays = new ArrayList<>(8);
                arrays.add(tile.surfaceColorArray());
                arrays.add(tile.waterColorArray());
                ColumnTile.Runs runs = tile.runs();
                if (runs != null) arrays.add(runs.groundColor());
                if (tile.middles() != null) arrays.add(tile.middles().color());
                ColumnTile.Walls walls = tile.walls();
                if (walls != null) {
                        arrays.add(walls.sideColor());
                        arrays.add(walls.subColor());
                        arrays.add(walls.rockColor());
                }
                ColumnTile.Tops tops = tile.tops();
                if (tops != null) arrays.add(tops.color());
                if (tile.ceiling() != null) arrays.add(tile.ceiling().color());
                return arrays;
        }

        /**
         * Every distinct handle the tile references.
         *
         * <p>Only positive values count as handles; zero and negative values are
         * skipped.
         */
        public static int[] handles(ColumnTile tile) {
                IntSet seen = new IntSet(256);
                for (int[] planeArray : colorArrays(tile)) {
                        for (int c : planeArray) {
                                // Duplicates across planes collapse in the set, so a handle used
                                // by both the surface and a wall plane appears once in the result.
                                if (c > 0) seen.add(c);
                        }
                }
                return seen.toArray();
        }

        /** The largest handle the tile references, or 0 when it references none. */
        public static int maxHandle(ColumnTile tile) {
                // Starting at 0 means negative values never win, so a tile whose cells are all
                // zero or negative gives 0, the same as a tile with no handles.
                int max = 0;
                for (int[] planeArray : colorArrays(tile)) {
                        for (int c : planeArray) if (c > max) max = c;
                }
                return max;
        }

        /** Whether the tile carries any literal color. */
        public static boolean hasLiteral(ColumnTile tile) {
                for (int[] planeArray : colorArrays(tile)) {
                        for (int c : planeArray) {
                                // Returns at the first literal found, so how long the scan takes
                                // depends on the plane order colorArrays gives.
                                if (LookTable.isLiteral(c)) return true;
                        }
                }
                return false;
        }

        /** Resolve every cell colour through the resolver. */
        public static ColumnTile resolve(ColumnTile tile, LookResolver look) {
                return map(tile, look::resolveCell);
        }

        /** Apply a translation to every positive handle; other values pass through unchanged. */
        public static ColumnTile translate(ColumnTile tile, java.util.function.IntUnaryOperator translate) {
                // Zero never reaches this lambda because mapAll and mapMiddles skip it, so the
                // test only keeps negative values as they are; the position arguments are ignored.
                return map(tile, (colour, bx, bz, cell, centred) ->
                        colour > 0 ? translate.applyAsInt(colour) : colour);
        }

        /** Rewrite every non-zero cell colour with a per-cell translation. */
        public static ColumnTile map(ColumnTile tile, CellColors colors) {
                TileKey key = tile.key();
                // Block edge of one cell: at level 2 it is 4, so in a level-2 tile with x = 1
                // (minBlockX 256) the cell at column 3 starts at block 256 + 3 * 4 = 268.
                int cell = key.cellBlocks();
                int bx0 = key.minBlockX();
                int bz0 = key.minBlockZ();
                // Only NOISE tiles pass true; MIXED and EXACT tiles pass false.
                boolean centred = tile.source() == TileSource.NOISE;
                int[] surfaceColor = mapAll(tile.surfaceColorArray(), colors, bx0, bz0, cell, centred);
                int[] waterColor = mapAll(tile.waterColorArray(), colors, bx0, bz0, cell, centred);
                ColumnTile.Runs runs = tile.runs();
                if (runs != null) {
                        // The new Runs keeps the same bottom, ground, material and light arrays;
                        // only the ground colours and the middles get new arrays.
                        runs = new ColumnTile.Runs(runs.bottom(), runs.ground(),
                                mapAll(runs.groundColor(), colors, bx0, bz0, cell, centred), runs.groundMaterial(),
                                runs.groundLight(), mapMiddles(runs.middles(), colors, bx0, bz0, cell, centred));
                }
                ColumnTile.Walls walls = tile.walls();
                if (walls != null) {
                        walls = new ColumnTile.Walls(mapAll(walls.sideColor(), colors, bx0, bz0, cell, centred),
                                mapAll(walls.subColor(), colors, bx0, bz0, cell, centred), walls.subMaterial(),
                                walls.subDepth(), mapAll(walls.rockColor(), colors, bx0, bz0, cell, centred),
                                walls.rockMaterial(), walls.rockDepth());
                }
                ColumnTile.Tops tops = tile.tops();
                if (tops != null) {
                        tops = new ColumnTile.Tops(mapAll(tops.color(), colors, bx0, bz0, cell, centred),
                                tops.material());
                }
                ColumnTile.Ceiling ceiling = tile.ceiling();
                if (ceiling != null) {
                        ceiling = new ColumnTile.Ceiling(ceiling.y(),
                                mapAll(ceiling.color(), colors, bx0, bz0, cell, centred), ceiling.material(),
                                ceiling.light());
                }
                // Heights, materials, light and beams are shared by reference with the input tile,
                // so the result is not independent of it for those fields.
                return new ColumnTile(key, tile.minY(), tile.surfaceArray(), tile.waterArray(), surfaceColor,
                        waterColor, tile.materialArray(), tile.lightArray(), runs, walls, tops, tile.beams(), ceiling,
                        tile.source(), tile.generation());
        }

        private static ColumnTile.Middles mapMiddles(ColumnTile.Middles m, CellColors c, int bx0, int bz0, int cell,
                boolean centred) {
                if (m == null) return null;
                // Sized to the whole slot array; slots outside every cell's first..first+count
                // span, and slots holding 0, stay 0.
                int[] color = new int[m.size()];
                for (int i = 0; i < m.cells(); i++) {
                        int first = m.first(i);
                        int end = first + m.count(i);
                        for (int slot = first; slot < end; slot++) {
                                int colour = m.color()[slot];
                                if (colour != 0) {
                                        // The slot is mapped back to its owning cell i, so every
                                        // slot in one cell's span gets the same block corner.
                                        int x = i % ColumnTile.SIZE;
                                        int z = i / ColumnTile.SIZE;
                                        color[slot] = c.color(colour, bx0 + x * cell, bz0 + z * cell, cell, centred);
                                }
                        }
                }
                return new ColumnTile.Middles(m.start(), m.top(), m.bottom(), color, m.material(), m.light());
        }

        private static int[] mapAll(int[] values, CellColors mapper, int bx0, int bz0, int cell, boolean centred) {
                // Indexed straight from values, so values must have at least CELLS entries; any
                // entries past CELLS are dropped.
                int[] out = new int[ColumnTile.CELLS];
                for (int i = 0; i < out.length; i++) {
                        int value = values[i];
                        // Zero stays zero without calling the mapper, which is why resolve and
                        // translate never see empty cells.
                        if (value == 0) {
                                continue;
                        }
                        int x = i % ColumnTile.SIZE;
                        int z = i / ColumnTile.SIZE;
                        out[i] = mapper.color(value, bx0 + x * cell, bz0 + z * cell, cell, centred);
                }
                return out;
        }

        @FunctionalInterface
        public interface CellColors {
                /**
                 * Receives one non-zero stored value, the world block x and z of its cell's
                 * minimum corner, the cell edge in blocks and the NOISE flag; the returned value
                 * is stored in the cell.
                 */
                int color(int handle, int blockX, int blockZ, int cell, boolean centred);
        }
}
