/*
 * Reduces a tile mesh's packed opaque and water vertices to an 8x8 grid of block tops and floor
 * heights plus one packed block rectangle per triangle, then scores a horizon walk against those
 * grids. of() walks each opaque triangle, raising maxTop over its block rectangle and keeping the
 * lowest upward surface per cell in a 4096-entry cell array; minSolid then folds each block's 8x8
 * cells into one floor. census() flattens many tiles into camera-relative arrays, runs one
 * BlockHorizon walk, optionally tests blocks against four frustum side planes, and counts
 * triangles whose whole rectangle is hidden or outside.
 */
package dev.alrarex.render.vitrail;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.joml.FrustumIntersection;

/**
 * Per column tile, each block's top surface, the low point of its upward-facing surface,
 * and the blocks every opaque triangle spans. The census runs a block walk over such tiles
 * and counts the triangles whose every block is walk-hidden or outside the frustum.
 */
final class BlockCensus {
    /**
     * Block indices 0..7 fit in a byte, which the per-triangle packing relies on.
     */
    static final int BLOCKS = 8;
    /**
     * Eight cells per block gives 64 cells per tile side, matching the clamp to 63 in cellOf and
     * the 4096-entry upY array.
     */
    private static final int CELLS_PER_BLOCK = 8;
    private static final int BINS = 2048;
    /**
     * Lies below any real height, so the first Math.max always replaces it; minSolid reuses it for
     * an unknown floor.
     */
    private static final int NONE = Integer.MIN_VALUE;

    /** Per column-tile census in tile-local coordinates; block b sits at (b % 8, b / 8). */
    record Blocks(TileKey key, int[] maxTop, int[] minSolid, int[] triangleBlocks, int triangles) {}

    private BlockCensus() {}

    static Blocks of(TileMesh mesh) {
        TileKey key = mesh.key();
        // Vertex x and z divided by this give the cell column, and divided by eight times this
        // give the block.
        int cell = key.cellBlocks();
        int[] maxTop = new int[BLOCKS * BLOCKS];
        Arrays.fill(maxTop, NONE);
        int[] upY = new int[4096];
        Arrays.fill(upY, NONE);
        // Blocks touched by a triangle with normal byte 0 get no solid floor.
        boolean[] gap = new boolean[BLOCKS * BLOCKS];

        // Working on duplicates keeps the little-endian order change off the mesh's own buffers.
        ByteBuffer v = mesh.opaqueVertices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer ix = mesh.opaqueIndices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Leftover indices that do not make a whole triangle are dropped by the integer division.
        int triangles = mesh.opaqueIndexCount() / 3;
        int[] triangleBlocks = new int[triangles];
        for (int t = 0; t < triangles; t++) {
            // Unsigned coordinates are never negative, so -1 is below any real maximum.
            int minX = Integer.MAX_VALUE, maxX = -1, minZ = Integer.MAX_VALUE, maxZ = -1, top = NONE, normal = 0;
            for (int k = 0; k < 3; k++) {
                // 16-byte vertices: unsigned x, y, z shorts, normal byte at offset 13
                int at = ix.getInt((t * 3 + k) * 4) * 16;
                int x = Short.toUnsignedInt(v.getShort(at));
                int y = Short.toUnsignedInt(v.getShort(at + 2));
                int z = Short.toUnsignedInt(v.getShort(at + 4));
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                top = Math.max(top, y);
                // Overwritten for each vertex, so the triangle takes its third vertex's normal
                // byte.
                normal = v.get(at + 13);
            }
            // The low edge rounds down and the high edge rounds up on block boundaries: with cell
            // 1, a triangle from x=8 to x=16 spans blocks 0 through 2, so a shared edge counts for
            // both neighbours.
            int bx0 = block(minX, cell, true), bx1 = block(maxX, cell, false);
            int bz0 = block(minZ, cell, true), bz1 = block(maxZ, cell, false);
            // Each field is clamped to 0..7, so the four bytes never overlap; census() unpacks
            // them in this order.
            triangleBlocks[t] = bx0 | (bz0 << 8) | (bx1 << 16) | (bz1 << 24);
            for (int bz = bz0; bz <= bz1; bz++) {
                for (int bx = bx0; bx <= bx1; bx++) {
                    int b = bz * BLOCKS + bx;
                    // Tops are stored as world Y, the mesh origin plus the local vertex height.
                    maxTop[b] = Math.max(maxTop[b], mesh.originY() + top);
                    if (normal == 0) gap[b] = true;
                }
            }
            // For an upward face the triangle's highest vertex y becomes a candidate floor for
            // every cell it covers, and a cell keeps the lowest candidate.
            if (normal == 1) {
                int y = mesh.originY() + top;
                // Cell ranges shrink inward on boundaries: with cell 1, x from 8 to 16 covers
                // cells 8 through 15.
                for (int cz = cellOf(minZ, cell, false); cz <= cellOf(maxZ, cell, true); cz++) {
                    for (int cx = cellOf(minX, cell, false); cx <= cellOf(maxX, cell, true); cx++) {
                        int c = ColumnTile.index(cx, cz);
                        upY[c] = upY[c] == NONE ? y : Math.min(upY[c], y);
                    }
                }
            }
        }
        // Water only raises tops; it never sets a floor.
        heights(mesh.waterVertices(), mesh.originY(), cell, maxTop);

        // A block's solid floor is the lowest upward surface over all of its cells; a cell
        // without one, or a face with normal 0 in the block, leaves it unknown.
        int[] minSolid = new int[BLOCKS * BLOCKS];
        for (int bz = 0; bz < BLOCKS; bz++) {
            for (int bx = 0; bx < BLOCKS; bx++) {
                int b = bz * BLOCKS + bx, min = Integer.MAX_VALUE;
                // The inner break leaves only the cx loop; the min != NONE condition then ends the
                // cz loop.
                for (int cz = bz * CELLS_PER_BLOCK; cz < (bz + 1) * CELLS_PER_BLOCK && min != NONE; cz++)
                    for (int cx = bx * CELLS_PER_BLOCK; cx < (bx + 1) * CELLS_PER_BLOCK; cx++) {
                        int y = upY[ColumnTile.index(cx, cz)];
                        if (y == NONE) {
                            min = NONE;
                            break;
                        }
                        min = Math.min(min, y);
                    }
                minSolid[b] = gap[b] || min == Integer.MAX_VALUE ? NONE : min;
            }
        }
        return new Blocks(key, maxTop, minSolid, triangleBlocks, triangles);
    }

    private static void heights(ByteBuffer vertices, int originY, int cell, int[] maxTop) {
        ByteBuffer v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Reads whole 16-byte vertices from index 0 up to the limit; a partial trailing vertex is
        // skipped.
        for (int at = 0; at + 16 <= v.limit(); at += 16) {
            // Water vertices raise the top of the block they fall in.
            int bx = block(Short.toUnsignedInt(v.getShort(at)), cell, false);
            int bz = block(Short.toUnsignedInt(v.getShort(at + 4)), cell, false);
            int b = bz * BLOCKS + bx;
            maxTop[b] = Math.max(maxTop[b], originY + Short.toUnsignedInt(v.getShort(at + 2)));
        }
    }

    // With upper set, a coordinate exactly on a block edge falls into the block below that edge.
    private static int block(int coordinate, int cell, boolean upper) {
        int blockBlocks = BLOCKS * cell;
        // With cell 2 the block spans 16 units: coordinate 32 gives block 1 with upper set and 2
        // without.
        int b = upper && coordinate > 0 && coordinate % blockBlocks == 0 ? coordinate / blockBlocks - 1 : coordinate / blockBlocks;
        // Coordinates beyond the tile land in its edge blocks.
        return Math.clamp(b, 0, BLOCKS - 1);
    }

    private static int cellOf(int coordinate, int cell, boolean upper) {
        int c = upper && coordinate > 0 && coordinate % cell == 0 ? coordinate / cell - 1 : coordinate / cell;
        return Math.clamp(c, 0, 63);
    }

    record Result(long triangles, long hiddenTriangles, int blocks, int hiddenBlocks,
                  long outsideTriangles, int outsideBlocks) {}

    /**
     * Without a frustum the outside counts stay zero.
     */
    static Result census(List<Blocks> tiles, double camX, double camY, double camZ, double minOccluderDistance) {
        return census(tiles, camX, camY, camZ, minOccluderDistance, null, 0, 0);
    }

    /** Run the block walk once over all tiles and score it against the triangles. */
    static Result census(List<Blocks> tiles, double camX, double camY, double camZ,
                         double minOccluderDistance, FrustumIntersection frustum, int minY, int maxY) {
        // Every per-block array is indexed t * 64 + b across all tiles.
        int n = tiles.size() * BLOCKS * BLOCKS;
        double[] x0 = new double[n], z0 = new double[n], size = new double[n];
        int[] maxTop = new int[n], minSolid = new int[n];
        for (int t = 0; t < tiles.size(); t++) {
            Blocks tile = tiles.get(t);
            // Block side length in world units; the x0 and z0 corners are taken relative to the
            // camera.
            double s = tile.key().sizeBlocks() / (double) BLOCKS;
            for (int b = 0; b < BLOCKS * BLOCKS; b++) {
                int i = t * BLOCKS * BLOCKS + b;
                x0[i] = tile.key().minBlockX() + (b % BLOCKS) * s - camX;
                z0[i] = tile.key().minBlockZ() + (b / BLOCKS) * s - camZ;
                size[i] = s;
                maxTop[i] = tile.maxTop()[b];
                minSolid[i] = tile.minSolid()[b];
            }
        }
        boolean[] flat = new boolean[n];
        int hiddenBlocks = new BlockHorizon(BINS).walk(x0, z0, size, maxTop, minSolid, n,
            camY, minOccluderDistance, 0, flat, BLOCKS);
        boolean[][] hidden = new boolean[tiles.size()][];
        for (int t = 0; t < tiles.size(); t++) {
            // Per-tile 64-flag slices let all() index a block as bz * 8 + bx.
            hidden[t] = Arrays.copyOfRange(flat, t * BLOCKS * BLOCKS, (t + 1) * BLOCKS * BLOCKS);
        }
        boolean[][] outside = new boolean[tiles.size()][BLOCKS * BLOCKS];
        int outsideBlocks = 0;
        if (frustum != null) {
            // Only these four planes are tested, so a block in front of the camera but beyond or
            // before the depth range is not counted outside; its height spans minY to maxY,
            // relative to the camera.
            int sides = FrustumIntersection.PLANE_MASK_NX | FrustumIntersection.PLANE_MASK_NY
                | FrustumIntersection.PLANE_MASK_PX | FrustumIntersection.PLANE_MASK_PY;
            for (int t = 0; t < tiles.size(); t++) {
                for (int b = 0; b < BLOCKS * BLOCKS; b++) {
                    int i = t * BLOCKS * BLOCKS + b;
                    float bx = (float) x0[i], bz = (float) z0[i], bs = (float) size[i];
                    int r = frustum.intersectAab(bx, (float) (minY - camY), bz, bx + bs, (float) (maxY - camY), bz + bs, sides);
                    if (r != FrustumIntersection.INSIDE && r != FrustumIntersection.INTERSECT) {
                        outside[t][b] = true;
                        outsideBlocks++;
                    }
                }
            }
        }
        long triangles = 0, hiddenTriangles = 0, outsideTriangles = 0;
        for (int t = 0; t < tiles.size(); t++) {
            Blocks tile = tiles.get(t);
            triangles += tile.triangles();
            for (int packed : tile.triangleBlocks()) {
                int bx0 = packed & 0xFF, bz0 = (packed >>> 8) & 0xFF;
                int bx1 = (packed >>> 16) & 0xFF, bz1 = packed >>> 24;
                // A triangle counts only when every block of its rectangle qualifies, and it may
                // count as both hidden and outside.
                if (all(hidden[t], bx0, bz0, bx1, bz1)) hiddenTriangles++;
                if (frustum != null && all(outside[t], bx0, bz0, bx1, bz1)) outsideTriangles++;
            }
        }
        return new Result(triangles, hiddenTriangles, n, hiddenBlocks, outsideTriangles, outsideBlocks);
    }

    /**
     * The rectangle is inclusive on both corners.
     */
    private static boolean all(boolean[] flags, int bx0, int bz0, int bx1, int bz1) {
        for (int bz = bz0; bz <= bz1; bz++)
            for (int bx = bx0; bx <= bx1; bx++)
                if (!flags[bz * BLOCKS + bx]) return false;
        return true;
    }
}
