/*
 * Builds, from one tile's opaque mesh, triangle orders for each face group keyed by an 8x8 block
 * grid, plus height summaries for each block, and later cuts those orders down to what a camera
 * can see. The static of reads every triangle once to get its group, plane, block cover and
 * heights. It then ranks the blocks by distance to the camera and sorts each group so that the
 * triangles of one block sit together in ascending signed plane. compact walks those runs with a
 * binary search, keeps the prefix that faces the camera and records the camera box within which
 * the result still holds. emit writes indices either rebuilt from the quad pattern or copied.
 */
package dev.alrarex.render.vitrail;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Per-block layout of one tile's opaque index list: the tile is split into an 8x8 grid of blocks in x
 * and z, and the triangles of each facing group are sorted by the rank of the single block they lie in
 * (near to far from the camera), then by their plane along the facing axis. Triangles that span more
 * than one block follow after the last block as a tail, each with its block cover mask.
 *
 * A compaction keeps, per visible block, the prefix of triangles whose plane faces the camera, plus the
 * tail triangles that touch a visible block and face the camera.
 */
final class BlockLayout {
    /**
     * Blocks per side of the grid; a block index is bz * 8 + bx, so one long has a bit for each of
     * the 64 blocks.
     */
    static final int BLOCKS = 8;
    static final int BLOCK_COUNT = BLOCKS * BLOCKS;
    /**
     * Mask with all 64 block bits set.
     */
    static final long ALL = 0xFFFFFFFFFFFFFFFFL;

    /**
     * Marks an unset height; Integer.MIN_VALUE loses every max and wins every min, which solidTops
     * relies on.
     */
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Columns per block side in the 64x64 column grid used for solid tops.
     */
    private static final int CELLS_PER_BLOCK = 8;

    /**
     * Per block index, the highest world y of any opaque triangle whose cover includes the block,
     * or of any water vertex in it; NONE when there is none.
     */
    final int[] maxTop = new int[BLOCK_COUNT];
    /**
     * Per block index, the lowest column top from markUp, or NONE when the block holds a
     * water-cover triangle or any of its columns has no solid triangle.
     */
    final int[] minSolid = new int[BLOCK_COUNT];
    /**
     * Indexed by face group; an entry stays null when the tile has no triangle in that group.
     */
    final Group[] groups = new Group[FaceGroups.COUNT];
    /**
     * Filled by rankBlocks with the block index at each near-to-far rank.
     */
    final byte[] rankToBlock = new byte[BLOCK_COUNT];

    private final int originX;
    private final int originY;
    private final int originZ;
    /**
     * Whether the whole index list follows the quad pattern, so that emit can rebuild indices from
     * triangle numbers alone.
     */
    private final boolean quadPattern;

    /**
     * One face group's triangles in sorted order; position i refers to triangle[i] and plane[i].
     */
    static final class Group {
        final int facing;
        /**
         * Triangle numbers in the mesh index list; a char holds them because of holds at most
         * 0xFFFF triangles.
         */
        final char[] triangle;
        final char[] plane;
        /**
         * blockStart[r] to blockStart[r + 1] is the run of rank r; blockStart[64] is where the
         * tail starts, and the tail runs to size().
         */
        final int[] blockStart = new int[BLOCK_COUNT + 1];
        /**
         * Cover mask of each tail triangle, indexed by position minus the tail start.
         */
        final long[] tailCover;
        // null when the whole index list follows the quad pattern; otherwise the group's own indices
        // in sorted order
        final int[] explicit;

        Group(int facing, char[] triangle, char[] plane, long[] tailCover, int[] explicit) {
            this.facing = facing;
            this.triangle = triangle;
            this.plane = plane;
            this.tailCover = tailCover;
            this.explicit = explicit;
        }

        int size() {
            return triangle.length;
        }

        /**
         * +1 for UP, EAST and SOUTH, -1 otherwise; multiplying the plane by it turns both the sort
         * order and the facing test into one comparison.
         */
        int sign() {
            return facing == FacingCensus.UP || facing == FacingCensus.EAST || facing == FacingCensus.SOUTH ? 1 : -1;
        }
    }

    private BlockLayout(TileMesh mesh, boolean quadPattern) {
        this.originX = mesh.originX();
        this.originY = mesh.originY();
        this.originZ = mesh.originZ();
        this.quadPattern = quadPattern;
    }

    /**
     * NaN camera coordinates tell rankBlocks that there is no camera.
     */
    static BlockLayout of(TileMesh mesh) {
        return of(mesh, Double.NaN, Double.NaN);
    }

    static BlockLayout of(TileMesh mesh, double cameraX, double cameraZ) {
        // Returns null for an empty list or when triangle or vertex numbers exceed 0xFFFF, since
        // both must fit the char and 20-bit fields used below; vertices are 16 bytes each.
        int total = mesh.opaqueIndexCount() / 3;
        if (total == 0 || total > 0xFFFF || mesh.opaqueVertices().limit() / 16 > 0xFFFF) {
            return null;
        }
        // duplicate leaves the mesh buffers' positions untouched; all reads are absolute and
        // little-endian.
        ByteBuffer vertex = mesh.opaqueVertices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer index = mesh.opaqueIndices().duplicate().order(ByteOrder.LITTLE_ENDIAN);

        BlockLayout layout = new BlockLayout(mesh, followsQuadPattern(index, total));
        int cellBlocks = mesh.key().cellBlocks();
        // World units per block side: eight cells of cellBlocks each.
        int blockBlocks = BLOCKS * cellBlocks;
        int[] rankOf = layout.rankBlocks(mesh, blockBlocks, cameraX, cameraZ);
        byte[] groupOf = new byte[total];
        byte[] facingOf = new byte[total];
        char[] planeOf = new char[total];
        byte[] blockOf = new byte[total];
        long[] coverOf = new long[total];
        int[] counts = new int[FaceGroups.COUNT];
        Arrays.fill(layout.maxTop, NONE);
        // Lowest solid top per column of a 64x64 grid, filled by markUp.
        int[] solidMaxY = new int[4096];
        Arrays.fill(solidMaxY, NONE);
        long waterCover = 0L;

        for (int triangle = 0; triangle < total; triangle++) {
            // Each triangle takes 12 index bytes, and each index is scaled to a 16-byte vertex
            // offset.
            int base0 = index.getInt(triangle * 12) * 16;
            int base1 = index.getInt(triangle * 12 + 4) * 16;
            int base2 = index.getInt(triangle * 12 + 2 * 4) * 16;
            // Vertex layout read here: unsigned x at byte 0, y at byte 2, z at byte 4, and the
            // data byte at 13.
            int x0 = Short.toUnsignedInt(vertex.getShort(base0));
            int x1 = Short.toUnsignedInt(vertex.getShort(base1));
            int x2 = Short.toUnsignedInt(vertex.getShort(base2));
            int z0 = Short.toUnsignedInt(vertex.getShort(base0 + 4));
            int z1 = Short.toUnsignedInt(vertex.getShort(base1 + 4));
            int z2 = Short.toUnsignedInt(vertex.getShort(base2 + 4));
            int y0 = Short.toUnsignedInt(vertex.getShort(base0 + 2));
            int y1 = Short.toUnsignedInt(vertex.getShort(base1 + 2));
            int y2 = Short.toUnsignedInt(vertex.getShort(base2 + 2));
            int minX = Math.min(x0, Math.min(x1, x2));
            int maxX = Math.max(x0, Math.max(x1, x2));
            int minZ = Math.min(z0, Math.min(z1, z2));
            int maxZ = Math.max(z0, Math.max(z1, z2));
            int maxY = Math.max(y0, Math.max(y1, y2));
            // The first vertex's data byte decides the group and the facing, and the values 0 and
            // 1 select the water and solid handling below.
            int data = vertex.get(base0 + 13);
            int facing = FacingCensus.facing(data);
            groupOf[triangle] = (byte) FaceGroups.group(data);
            facingOf[triangle] = (byte) facing;
            counts[groupOf[triangle]]++;

            // The plane is the first vertex's coordinate along the facing axis: y for facings 0
            // and 1, x for 2 and 3, z otherwise.
            planeOf[triangle] = (char) (facing <= 1 ? y0 : facing <= 3 ? x0 : z0);

            long cover = cover(minX, maxX, minZ, maxZ, blockBlocks);
            coverOf[triangle] = cover;
            raise(layout.maxTop, cover, mesh.originY() + maxY);
            // A triangle inside one block records that block; one covering several blocks gets -1
            // and goes to the group's tail.
            blockOf[triangle] = (byte) (Long.bitCount(cover) == 1 ? Long.numberOfTrailingZeros(cover) : -1);
            // Data 0 adds its blocks to waterCover, which later clears minSolid for them.
            waterCover |= data == 0 ? cover : 0L;
            if (data == 1) {
                markUp(solidMaxY, mesh.originY() + maxY, minX, maxX, minZ, maxZ, cellBlocks);
            }
        }

        // Both run after the triangle loop: waterHeights raises maxTop further, and solidTops
        // needs the completed column grid.
        layout.waterHeights(mesh, blockBlocks);
        layout.solidTops(solidMaxY, waterCover);

        for (int groupIndex = 0; groupIndex < FaceGroups.COUNT; groupIndex++) {
            if (counts[groupIndex] > 0) {
                layout.groups[groupIndex] = layout.group(groupIndex, counts[groupIndex], total, groupOf, facingOf, planeOf,
                        blockOf, coverOf, rankOf, index);
            }
        }
        return layout;
    }

    /**
     * Builds the 64-bit mask of blocks touched by a bounding box: one row of bits from bx0 to bx1,
     * copied to each z row. Example: bx 2..3 with bz 1..1 gives 0b1100 shifted by 8, which is bits
     * 10 and 11.
     */
    private static long cover(int minX, int maxX, int minZ, int maxZ, int blockBlocks) {
        int bx0 = block(minX, blockBlocks, true);
        int bx1 = block(maxX, blockBlocks, false);
        int bz0 = block(minZ, blockBlocks, true);
        int bz1 = block(maxZ, blockBlocks, false);
        long row = ((1L << (bx1 - bx0 + 1)) - 1) << bx0;
        long mask = 0L;
        for (int bz = bz0; bz <= bz1; bz++) {
            mask |= row << (bz * BLOCKS);
        }
        return mask;
    }

    private static void raise(int[] maxTop, long cover, int top) {
        // Visits set bits lowest first; cells & (cells - 1) clears the lowest bit.
        for (long cells = cover; cells != 0L; cells &= cells - 1) {
            int block = Long.numberOfTrailingZeros(cells);
            maxTop[block] = Math.max(maxTop[block], top);
        }
    }

    /**
     * Rank the 64 blocks near-to-far from the camera. Without a camera the order stays ascending and
     * ranks are the block indices.
     */
    private int[] rankBlocks(TileMesh mesh, int blockBlocks, double cameraX, double cameraZ) {
        long[] packed = new long[BLOCK_COUNT];
        // A NaN camera gives scale 0, so every distance is 0 and the sort falls back to the block
        // index held in the low byte.
        double scale = Double.isNaN(cameraX) ? 0.0 : 16.0;
        double cx = Double.isNaN(cameraX) ? 0.0 : cameraX;
        double cz = Double.isNaN(cameraZ) ? 0.0 : cameraZ;
        for (int block = 0; block < BLOCK_COUNT; block++) {
            double centerX = mesh.originX() + (block % BLOCKS + 0.5) * blockBlocks - cx;
            double centerZ = mesh.originZ() + (block / BLOCKS + 0.5) * blockBlocks - cz;
            // Distance times 16 is truncated and capped at Integer.MAX_VALUE so that the shift by
            // 8 stays inside a long. The low byte holds the block, so equal distances sort by
            // index. Example: 10.3 units becomes 164, packed as 164 << 8 | block.
            long distance = (long) Math.min(Math.sqrt(centerX * centerX + centerZ * centerZ) * scale, Integer.MAX_VALUE);
            packed[block] = distance << 8 | block;
        }
        java.util.Arrays.sort(packed);
        int[] rankOf = new int[BLOCK_COUNT];
        for (int rank = 0; rank < BLOCK_COUNT; rank++) {
            int block = (int) (packed[rank] & 0xFF);
            rankToBlock[rank] = (byte) block;
            rankOf[block] = rank;
        }
        return rankOf;
    }

    /**
     * Lowers each covered column of the 64x64 grid to this top: the first triangle sets it and
     * later ones keep the minimum. With ceiling set, cellOf moves a max coordinate that sits on a
     * cell edge back into the lower cell.
     */
    private static void markUp(int[] maxY, int top, int minX, int maxX, int minZ, int maxZ, int cellBlocks) {
        int cx0 = cellOf(minX, cellBlocks, false);
        int cx1 = cellOf(maxX, cellBlocks, true);
        int cz0 = cellOf(minZ, cellBlocks, false);
        int cz1 = cellOf(maxZ, cellBlocks, true);
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                int column = ColumnTile.index(cx, cz);
                maxY[column] = maxY[column] == NONE ? top : Math.min(maxY[column], top);
            }
        }
    }

    /**
     * Each 16-byte water vertex raises maxTop of the block holding its x and z to its world y.
     */
    private void waterHeights(TileMesh mesh, int blockBlocks) {
        ByteBuffer water = mesh.waterVertices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 0; offset + 16 <= water.limit(); offset += 16) {
            int bx = block(Short.toUnsignedInt(water.getShort(offset)), blockBlocks, false);
            int bz = block(Short.toUnsignedInt(water.getShort(offset + 4)), blockBlocks, false);
            int block = bz * BLOCKS + bx;
            maxTop[block] = Math.max(maxTop[block], mesh.originY() + Short.toUnsignedInt(water.getShort(offset + 2)));
        }
    }

    /**
     * A block's top is the minimum over its 8x8 columns. A single NONE column makes the whole
     * minimum NONE, so a block gets a height only when all 64 columns have a solid triangle.
     */
    private void solidTops(int[] solidMaxY, long waterCover) {
        for (int block = 0; block < BLOCK_COUNT; block++) {
            int top = Integer.MAX_VALUE;
            int bx = block % BLOCKS;
            int bz = block / BLOCKS;
            for (int cz = bz * CELLS_PER_BLOCK; cz < (bz + 1) * CELLS_PER_BLOCK; cz++) {
                for (int cx = bx * CELLS_PER_BLOCK; cx < (bx + 1) * CELLS_PER_BLOCK; cx++) {
                    top = Math.min(top, solidMaxY[ColumnTile.index(cx, cz)]);
                }
            }
            boolean onWater = (waterCover >>> block & 1L) != 0L;
            minSolid[block] = onWater || top == NONE ? NONE : top;
        }
    }

    /**
     * Sorts the group's triangles by one long key: rank in bits 40 and up (64 for the tail), depth
     * in bits 20 to 39, and the triangle number in the low 20 bits. depth is plane for positive
     * sign and 0xFFFF - plane otherwise, so within a rank the order is ascending sign * plane,
     * which keep's binary search needs.
     */
    private Group group(int groupIndex, int count, int total, byte[] groupOf, byte[] facingOf, char[] planeOf,
            byte[] blockOf, long[] coverOf, int[] rankOf, ByteBuffer index) {
        long[] keys = new long[count];
        int n = 0;
        int facing = -1;
        for (int triangle = 0; triangle < total; triangle++) {
            if (groupOf[triangle] != groupIndex) {
                continue;
            }
            // The group's facing is taken from its triangles; the last one seen is the one stored.
            facing = facingOf[triangle];
            int sign = facing == FacingCensus.UP || facing == FacingCensus.EAST || facing == FacingCensus.SOUTH ? 1 : -1;
            long rank = blockOf[triangle] < 0 ? BLOCK_COUNT : rankOf[blockOf[triangle]];
            long depth = sign > 0 ? planeOf[triangle] : 0xFFFF - planeOf[triangle];
            keys[n++] = rank << 40 | depth << 20 | triangle;
        }
        java.util.Arrays.sort(keys);
        char[] triangle = new char[n];
        char[] plane = new char[n];
        int boundary = 0;
        for (int i = 0; i < n; i++) {
            int owner = (int) (keys[i] & 0xFFFFF);
            triangle[i] = (char) owner;
            plane[i] = planeOf[owner];
            // Counts tail triangles to size tailCover.
            boundary += blockOf[owner] < 0 ? 1 : 0;
        }
        Group group = new Group(facing, triangle, plane, new long[boundary], quadPattern ? null : explicitIndices(triangle, index));
        // Each time the rank grows, the end of every skipped rank is set to i, so empty ranks get
        // empty runs. Example: ranks 0, 0, 2 give blockStart 0, 2, 2, 3, and then 3 up to index
        // 64.
        int block = 0;
        for (int i = 0; i < n; i++) {
            int owner = triangle[i];
            int ownerRank = blockOf[owner] < 0 ? BLOCK_COUNT : rankOf[blockOf[owner]];
            while (block < ownerRank) {
                group.blockStart[++block] = i;
            }
        }
        // Closes the remaining ranks at n; with no tail, blockStart[64] equals n.
        while (block < BLOCK_COUNT) {
            group.blockStart[++block] = n;
        }
        int tail = group.blockStart[BLOCK_COUNT];
        for (int i = tail; i < n; i++) {
            group.tailCover[i - tail] = coverOf[triangle[i]];
        }
        return group;
    }

    // copies the original three indices of each triangle, in the group's sorted order
    private static int[] explicitIndices(char[] triangle, ByteBuffer index) {
        int[] indices = new int[triangle.length * 3];
        for (int i = 0; i < triangle.length; i++) {
            int a = triangle[i];
            indices[i * 3] = index.getInt(a * 12);
            indices[i * 3 + 1] = index.getInt(a * 12 + 4);
            indices[i * 3 + 2] = index.getInt(a * 12 + 2 * 4);
        }
        return indices;
    }

    /** True when every triangle follows the quad pattern 0,1,2 / 0,2,3 over consecutive four-vertex quads. */
    private static boolean followsQuadPattern(ByteBuffer index, int total) {
        // ORs in the XOR of each index with its expected value, so any mismatch leaves a nonzero
        // bit. Example: triangle 3 is the second of quad 1 and must read 4, 6, 7.
        int diff = 0;
        for (int i = 0; i < total; i++) {
            int base = (i >> 1) * 4;
            int second = i & 1;
            diff |= index.getInt(i * 12) ^ base;
            diff |= index.getInt(i * 12 + 4) ^ (base + 1 + second);
            diff |= index.getInt(i * 12 + 2 * 4) ^ (base + 2 + second);
        }
        return diff == 0;
    }

    /** Every triangle of a group, in the group's sorted order, as one int index buffer. */
    ByteBuffer fullIndices(int groupIndex) {
        // groupIndex must name a non-null group; the direct buffer is flipped so it is ready to
        // read from 0.
        Group group = groups[groupIndex];
        ByteBuffer out = ByteBuffer.allocateDirect(group.size() * 3 * 4).order(ByteOrder.LITTLE_ENDIAN);
        emit(out, group, 0, group.size());
        return out.flip();
    }

    /**
     * Writes positions from up to limit. With the quad pattern, triangle a is rebuilt from quad a
     * >> 1 and its parity.
     */
    private static void emit(ByteBuffer out, Group group, int from, int limit) {
        int[] explicit = group.explicit;
        if (explicit != null) {
            for (int i = from; i < limit; i++) {
                out.putInt(explicit[i * 3]).putInt(explicit[i * 3 + 1]).putInt(explicit[i * 3 + 2]);
            }
            return;
        }
        char[] triangle = group.triangle;
        for (int i = from; i < limit; i++) {
            int a = triangle[i];
            int base = (a >> 1) * 4;
            int second = a & 1;
            out.putInt(base).putInt(base + 1 + second).putInt(base + 2 + second);
        }
    }

    /**
     * The geometry kept for a block mask, as one index buffer per group, together with the camera
     * bounds inside which that selection still holds.
     */
    record Compaction(ByteBuffer[] indices, int[] triangles, long mask,
                      double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        /**
         * A compaction can be reused only when its mask includes every wanted block and the camera
         * lies inside the box; sides left unbounded are infinite.
         */
        boolean covers(long wanted, double x, double y, double z) {
            return (mask & wanted) == wanted && x >= minX && x <= maxX && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * For each group, keeps triangles with sign * plane <= sign * camera + margin, where camera is
     * taken relative to the tile origin on the facing axis. Counting and emitting are two passes
     * so each buffer is sized exactly; a group with nothing kept gets a null buffer and count 0.
     */
    Compaction compact(long mask, double cameraX, double cameraY, double cameraZ, double margin) {
        ByteBuffer[] indices = new ByteBuffer[FaceGroups.COUNT];
        int[] triangles = new int[FaceGroups.COUNT];
        double[] low = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        double[] high = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        int[] near = new int[BLOCK_COUNT];
        for (int groupIndex = 0; groupIndex < FaceGroups.COUNT; groupIndex++) {
            Group group = groups[groupIndex];
            if (group == null) {
                continue;
            }
            int axis = axis(group.facing);
            double origin = axis == 0 ? originX : axis == 1 ? originY : originZ;
            double camera = (axis == 0 ? cameraX : axis == 1 ? cameraY : cameraZ) - origin;
            int sign = group.sign();
            // Example: an UP group with origin y 0, camera y 100 and margin 2 gives faceReach 102.
            // Planes 90, 100 and 105 keep 2, and the first dropped plane, 105, caps camera y at
            // 103.
            double faceReach = sign * camera + margin;

            int count = 0;
            for (int rank = 0; rank < BLOCK_COUNT; rank++) {
                int start = group.blockStart[rank];
                int end = group.blockStart[rank + 1];
                // Bit of the block at this rank; a cleared bit makes kept 0.
                int bit = (int) (mask >>> rankToBlock[rank] & 1L);
                int kept = bit * keep(group.plane, start, end, faceReach, sign);
                near[rank] = kept;
                count += kept;
                // Only a visible block that dropped triangles narrows the box, and it uses its
                // first dropped plane, the one next to the kept prefix.
                if (bit != 0 && start + kept < end) {
                    bound(group.plane[start + kept], sign, margin, origin, axis, low, high);
                }
            }
            int tail = group.blockStart[BLOCK_COUNT];
            for (int i = tail; i < group.size(); i++) {
                // Tail triangles are tested one by one because each has its own cover; any cover
                // bit inside the mask counts.
                boolean meets = (group.tailCover[i - tail] & mask) != 0L;
                boolean facing = sign * group.plane[i] <= faceReach;
                count += meets && facing ? 1 : 0;
                if (meets && !facing) {
                    bound(group.plane[i], sign, margin, origin, axis, low, high);
                }
            }
            triangles[groupIndex] = count;
            if (count == 0) {
                continue;
            }
            ByteBuffer out = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int rank = 0; rank < BLOCK_COUNT; rank++) {
                // Emits each block's kept prefix in rank order, then the kept tail triangles,
                // matching the count above.
                emit(out, group, group.blockStart[rank], group.blockStart[rank] + near[rank]);
            }
            for (int i = tail; i < group.size(); i++) {
                if ((group.tailCover[i - tail] & mask) != 0L && sign * group.plane[i] <= faceReach) {
                    emit(out, group, i, i + 1);
                }
            }
            indices[groupIndex] = out.flip();
        }
        return new Compaction(indices, triangles, mask, low[0], high[0], low[1], high[1], low[2], high[2]);
    }

    /** Planes inside a block are sorted by sign * plane, so the kept prefix is found by binary search. */
    private static int keep(char[] plane, int start, int end, double faceReach, int sign) {
        // Finds the first position where sign * plane exceeds faceReach; an empty run returns 0.
        int low = start;
        int high = end;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sign * plane[middle] <= faceReach) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low - start;
    }

    /** Narrows the camera range on the axis so that the first dropped plane stays beyond the margin. */
    private static void bound(int plane, int sign, double margin, double origin, int axis, double[] low, double[] high) {
        // For positive sign a dropped plane has the larger coordinate, so only the upper camera
        // limit shrinks; for negative sign only the lower limit rises.
        if (sign > 0) {
            high[axis] = Math.min(high[axis], origin + plane - margin);
        } else {
            low[axis] = Math.max(low[axis], origin + plane + margin);
        }
    }

    private static int axis(int facing) {
        return switch (facing) {
            case FacingCensus.UP, FacingCensus.DOWN -> 1;
            case FacingCensus.EAST, FacingCensus.WEST -> 0;
            default -> 2;
        };
    }

    /**
     * Divides by the block size and clamps to 0..7. With lowEdge, a positive coordinate exactly on
     * an edge steps back one block. Example with size 32: 64 gives 2, or 1 with lowEdge, and 300
     * clamps to 7.
     */
    private static int block(int coordinate, int blockBlocks, boolean lowEdge) {
        int cell = coordinate / blockBlocks;
        return Math.clamp(cell - (lowEdge && coordinate > 0 && coordinate % blockBlocks == 0 ? 1 : 0), 0, BLOCKS - 1);
    }

    /**
     * Same rule on the 64-column grid, clamped to 0..63.
     */
    private static int cellOf(int coordinate, int cellBlocks, boolean ceiling) {
        int cell = coordinate / cellBlocks;
        return Math.clamp(cell - (ceiling && coordinate > 0 && coordinate % cellBlocks == 0 ? 1 : 0), 0, 63);
    }

    /**
     * Estimates array payload: 8 bytes per block for maxTop and minSolid, one for rankToBlock, and
     * per group two chars per triangle, 8 bytes per tail cover, 65 ints of blockStart and any
     * explicit indices. Headers and the groups array are not counted.
     */
    long heapBytes() {
        long total = 8L * BlockLayout.BLOCK_COUNT + BlockLayout.BLOCK_COUNT;
        for (Group group : groups) {
            if (group == null) {
                continue;
            }
            total += group.size() * 4L + group.tailCover.length * 8L + 4L * (BlockLayout.BLOCK_COUNT + 1);
            if (group.explicit != null) {
                total += group.explicit.length * 4L;
            }
        }
        return total;
    }

    boolean quadPattern() {
        return quadPattern;
    }
}
