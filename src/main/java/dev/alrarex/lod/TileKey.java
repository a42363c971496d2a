package dev.alrarex.lod;

/**
 * A quadtree LOD tile, addressed on a square lattice whose level-0 tiles are 64 blocks wide.
 *
 * <p>At level {@code n} the plane tiles exactly into tiles {@code 2^n} times larger, so every
 * tile above level 0 has four children and, below level 9, exactly one parent. "Which ancestor
 * contains this block" is a bit-shift.
 *
 * <p>Tiles are addressed by the floor of their world-block coordinate, so negative
 * coordinates fall in the tile just below rather than truncating toward zero.
 *
 * @param level quadtree depth, 0 = finest
 * @param x east cell index at this level, world blocks divided by {@code 64 << level}, floored
 * @param z south cell index at this level, world blocks divided by {@code 64 << level}, floored
 */
public record TileKey(int level, int x, int z) {

        /** Largest supported level. */
        public static final int MAX_LEVEL = 9;

        /** Cells along one axis of a tile. */
        public static final int CELLS_PER_SIDE = 64;

        /** World limit in blocks. */
        public static final int WORLD_LIMIT_BLOCKS = 30_000_000;

        /** Returned by {@link #parentPacked(long)} at {@link #MAX_LEVEL}; no valid key packs to it. */
        public static final long NO_PACKED_PARENT = -1L;

        public TileKey {
                if (level < 0 || level > MAX_LEVEL) {
                        throw new IllegalArgumentException("LOD level outside 0.." + MAX_LEVEL + ": " + level);
                }
        }

        /** The level-{@code level} tile containing these world block coordinates. */
        public static TileKey containing(int level, int blockX, int blockZ) {
                // 6 = log2 of CELLS_PER_SIDE
                int shift = 6 + level;
                // Arithmetic shift floors toward negative infinity: block -1 at level 0 gives -1
                // >> 6 = -1, the tile covering -64..-1.
                return new TileKey(level, blockX >> shift, blockZ >> shift);
        }

        /**
         * The lowest level whose next level up is wider than {@code radiusBlocks},
         * capped at {@link #MAX_LEVEL}.
         */
        public static int rootLevel(int radiusBlocks) {
                if (radiusBlocks < 0) throw new IllegalArgumentException("Negative LOD radius: " + radiusBlocks);
                int level = 0;
                while (level < MAX_LEVEL && (long) CELLS_PER_SIDE << (level + 1) <= radiusBlocks) level++;
                return level;
        }

        /** Edge length of this tile in blocks: 64 at level 0, doubling each level. */
        public int sizeBlocks() {
                return CELLS_PER_SIDE << level;
        }

        /** Edge length of one cell in blocks: 1 at level 0, doubling each level. */
        public int cellBlocks() {
                return 1 << level;
        }

        public int minBlockX() {
                // This is an int product. The Long variants avoid overflow when x * sizeBlocks()
                // leaves the int range.
                return x * sizeBlocks();
        }

        public int minBlockZ() {
                return z * sizeBlocks();
        }

        public long minBlockXLong() {
                return (long) x * sizeBlocks();
        }

        public long minBlockZLong() {
                return (long) z * sizeBlocks();
        }

        /** Whether this tile intersects the square of half-width {@code limitBlocks} around the origin. */
        public boolean intersectsSquare(int limitBlocks) {
                long size = sizeBlocks();
                long minX = minBlockXLong();
                long minZ = minBlockZLong();
                // The tile covers [min, min + size) and the square covers [-limit, limit).
                // Touching only at an edge counts as no overlap.
                return minX < limitBlocks && minZ < limitBlocks
                        && minX + size > -limitBlocks
                        && minZ + size > -limitBlocks;
        }

        /** The containing tile one level up, or null at the top level. */
        public TileKey parent() {
                return level == MAX_LEVEL ? null : new TileKey(level + 1, x >> 1, z >> 1);
        }

        /** The child in quadrant {@code 0..3} (bit 0 = east half, bit 1 = south half). */
        public TileKey child(int quadrant) {
                if (level == 0) throw new IllegalStateException("Level 0 tiles have no children");
                return new TileKey(level - 1, (x << 1) | (quadrant & 1), (z << 1) | ((quadrant >> 1) & 1));
        }

        /**
         * Pack level and signed lattice coordinates into one long: the level in the
         * top 4 bits, then 30 bits each of x and z.
         */
        public long pack() {
                return pack(level, x, z);
        }

        /**
         * Coordinates keep only their low 30 bits in two's complement, so values outside
         * -2^29..2^29-1 do not survive unpack. Levels 0..9 keep the top four bits below 15, so no
         * valid key packs to -1.
         */
        public static long pack(int level, int x, int z) {
                return ((long) level << 60)
                        | ((long) (x & 0x3FFFFFFF) << 30)
                        | (long) (z & 0x3FFFFFFF);
        }

        public static int packedLevel(long packed) {
                return (int) (packed >>> 60);
        }

        /** Parent key at any packed level, or {@link #NO_PACKED_PARENT} at {@link #MAX_LEVEL}. */
        public static long parentPacked(long packed) {
                int level = packedLevel(packed);
                if (level >= MAX_LEVEL) return NO_PACKED_PARENT;
                int x = (int) ((packed >>> 30) & 0x3FFFFFFFL);
                int z = (int) (packed & 0x3FFFFFFFL);
                // Sign-extend the 30-bit fields.
                x = (x << 2) >> 2;
                z = (z << 2) >> 2;
                // Floor halving matches parent(): -1 >> 1 = -1.
                return pack(level + 1, x >> 1, z >> 1);
        }

        /** Inverse of {@link #pack}. */
        public static TileKey unpack(long packed) {
                int level = (int) (packed >>> 60);
                int x = (int) ((packed >>> 30) & 0x3FFFFFFFL);
                int z = (int) (packed & 0x3FFFFFFFL);
                x = (x << 2) >> 2;
                z = (z << 2) >> 2;
                // The constructor rejects levels above 9 coming from malformed input.
                return new TileKey(level, x, z);
        }
}
