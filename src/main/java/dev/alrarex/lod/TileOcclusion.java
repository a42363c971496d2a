package dev.alrarex.lod;

import java.nio.ByteBuffer;

/**
 * Fixed-size occupancy summary of one tile: its highest top, a pyramid of
 * per-piece solid minimums and a coarse grid of solid maximums.
 *
 * <p>Heights are signed 16-bit values. Empty cells use {@link Short#MIN_VALUE}
 * and are reported as {@link #NONE}.
 */
public final class TileOcclusion {

        public static final int NONE = Integer.MIN_VALUE;
        public static final int MAX_PIECES = 8;
        static final int CAMERA_GRID = 32;

        private static final int SIZE = ColumnTile.SIZE;
        /**
         * These are the start of each pyramid level in minSolid: 8x8 = 64 entries at 0, 4x4 = 16
         * at 64, 2x2 = 4 at 80, and the single root at 84, for 85 entries in all.
         */
        private static final int[] LEVEL_OFFSET = { 0, 64, 80, 84 };

        /** Highest top including water, or {@link #NONE} when the tile is empty. */
        private final int maxTop;

        /** 8x8, 4x4, 2x2, 1x1 pyramid of per-piece solid minimums. */
        private final short[] minSolid;

        /** 32x32 grid of solid maximums, 2x2 cells each. */
        private final short[] maxSolid;

        /** Triangle count of the uploaded mesh. */
        private final long triangles;

        private TileOcclusion(int maxTop, short[] minSolid, short[] maxSolid, long triangles) {
                this.maxTop = maxTop;
                this.minSolid = minSolid;
                this.maxSolid = maxSolid;
                this.triangles = triangles;
        }

        /** Build the summary from a tile's columns. */
        public static TileOcclusion of(ColumnTile tile) {
                short[] surface = tile.surfaceArray();
                short[] water = tile.waterArray();
                ColumnTile.Runs runs = tile.runs();
                short[] solid = new short[ColumnTile.CELLS];
                // This stays Integer.MIN_VALUE, which equals NONE, when every surface is empty.
                int maxTop = Integer.MIN_VALUE;

                for (int i = 0; i < ColumnTile.CELLS; i++) {
                        short s = surface[i];
                        if (s == Short.MIN_VALUE) {
                                solid[i] = Short.MIN_VALUE;
                                continue;
                        }
                        // Water raises the top only where it is present and above the surface.
                        int top = water[i] == Short.MIN_VALUE ? s : Math.max(s, water[i]);
                        maxTop = Math.max(maxTop, top);
                        solid[i] = runs == null ? s : solidTop(s, runs.bottom()[i], runs.ground()[i]);
                }

                short[] minSolid = new short[LEVEL_OFFSET[3] + 1];
                int piece = SIZE / MAX_PIECES;
                for (int pz = 0; pz < MAX_PIECES; pz++) {
                        for (int px = 0; px < MAX_PIECES; px++) {
                                // One empty cell makes the piece minimum Short.MIN_VALUE, so the
                                // piece reports NONE, and the coarser levels inherit that.
                                int min = Integer.MAX_VALUE;
                                for (int z = pz * piece; z < (pz + 1) * piece; z++) {
                                        for (int x = px * piece; x < (px + 1) * piece; x++) {
                                                min = Math.min(min, solid[ColumnTile.index(x, z)]);
                                        }
                                }
                                minSolid[pz * MAX_PIECES + px] = (short) min;
                        }
                }
                // Each coarser level takes the minimum of the 2x2 block below it.
                for (int level = 1, n = MAX_PIECES / 2; level < LEVEL_OFFSET.length; level++, n /= 2) {
                        int finer = LEVEL_OFFSET[level - 1];
                        int size = n * 2;
                        for (int pz = 0; pz < n; pz++) {
                                for (int px = 0; px < n; px++) {
                                        int index = finer + 2 * pz * size + 2 * px;
                                        minSolid[LEVEL_OFFSET[level] + pz * n + px] = (short) Math.min(
                                                Math.min(minSolid[index], minSolid[index + 1]),
                                                Math.min(minSolid[index + size], minSolid[index + size + 1]));
                                }
                        }
                }

                short[] maxSolid = new short[CAMERA_GRID * CAMERA_GRID];
                int camera = SIZE / CAMERA_GRID;
                for (int gz = 0; gz < CAMERA_GRID; gz++) {
                        for (int gx = 0; gx < CAMERA_GRID; gx++) {
                                // Because it starts at Short.MIN_VALUE, a group stays there only
                                // when all four cells are empty.
                                int max = Short.MIN_VALUE;
                                for (int z = gz * camera; z < (gz + 1) * camera; z++) {
                                        for (int x = gx * camera; x < (gx + 1) * camera; x++) {
                                                max = Math.max(max, (int) solid[ColumnTile.index(x, z)]);
                                        }
                                }
                                maxSolid[gz * CAMERA_GRID + gx] = (short) max;
                        }
                }
                return new TileOcclusion(maxTop, minSolid, maxSolid, 0L);
        }

        /** Fallback summary from the mesh's highest vertex; it carries no solid data. */
        public static TileOcclusion ofMesh(TileMesh mesh) {
                int opaque = highestVertex(mesh.opaqueVertices());
                int water = highestVertex(mesh.waterVertices());
                int max = Math.max(opaque, water);
                // max is MIN_VALUE only when neither buffer holds a vertex. With null arrays,
                // minSolid and maxSolidNear throw on this summary, so check hasSolidData first.
                return new TileOcclusion(max == Integer.MIN_VALUE ? NONE : mesh.originY() + max, null, null,
                        triangles(mesh));
        }

        /** A copy carrying the triangle count of the given mesh. */
        TileOcclusion withTriangles(TileMesh mesh) {
                return new TileOcclusion(maxTop, minSolid, maxSolid, triangles(mesh));
        }

        private static long triangles(TileMesh mesh) {
                // There are three indices per triangle, and the long sum avoids int overflow.
                return ((long) mesh.opaqueIndexCount() + mesh.waterIndexCount()) / 3L;
        }

        // Reads the unsigned y of every vertex.
        private static int highestVertex(java.nio.ByteBuffer buffer) {
                int max = Integer.MIN_VALUE;
                // Offset 2 is the y field of the first vertex. Absolute reads leave the buffer
                // position unchanged, and the values are y relative to originY.
                for (int o = 2; o < buffer.limit(); o += MeshLayout.STRIDE) {
                        max = Math.max(max, Short.toUnsignedInt(buffer.getShort(o)));
                }
                return max;
        }

        /**
         * With no bottom, the surface counts. With a bottom but no ground, nothing is solid.
         * Otherwise the result is the surface when ground >= bottom, else the ground.
         */
        static short solidTop(short surface, short bottom, short ground) {
                if (bottom == Short.MIN_VALUE) return surface;
                if (ground == Short.MIN_VALUE) return Short.MIN_VALUE;
                return ground >= bottom ? surface : ground;
        }

        public int maxTop() {
                return maxTop;
        }

        public boolean hasSolidData() {
                return minSolid != null;
        }

        /** Solid minimum of a piece at the given pieces per side, or {@link #NONE} when it holds an empty cell. */
        public int minSolid(int pieces, int px, int pz) {
                int level = switch (pieces) {
                        case 1 -> 3;
                        case 2 -> 2;
                        case 4 -> 1;
                        case 8 -> 0;
                        default -> throw new IllegalArgumentException("Pieces per side must be 1, 2, 4 or 8: " + pieces);
                };
                // Example: pieces = 2, px = 1, pz = 1 reads index 80 + 2 + 1 = 83. px and pz must
                // each be below pieces.
                short value = minSolid[LEVEL_OFFSET[level] + pz * pieces + px];
                return value == Short.MIN_VALUE ? NONE : value;
        }

        /** Solid maximum of the 2x2 group holding the cell, or {@link #NONE} when all of it is empty. */
        public int maxSolidNear(int cellX, int cellZ) {
                int camera = SIZE / CAMERA_GRID;
                // Cells 2k and 2k + 1 share a group, so cell (5, 3) reads group (2, 1).
                short value = maxSolid[cellZ / camera * CAMERA_GRID + cellX / camera];
                return value == Short.MIN_VALUE ? NONE : value;
        }

        public long triangles() {
                return triangles;
        }
}
