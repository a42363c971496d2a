// Stand-in for Minecraft's ChunkPos: the x and z of a 16x16 chunk column.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** The x of a packed position. */
    public static int getX(long packed) {
        return (int) packed;
    }

    /** The z of a packed position. */
    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public long pack() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getRegionX() {
        return x >> 5;
    }

    public int getRegionZ() {
        return z >> 5;
    }
}
