// Stand-in for Minecraft's DataLayer: a section's light levels, one 4-bit value per block.
package net.minecraft.world.level.chunk;

/**
 * Allocates its 2048 bytes at once, where Minecraft's DataLayer waits until they are needed.
 */
public final class DataLayer {
    private final byte[] data;

    public DataLayer() {
        this(new byte[2048]);
    }

    public DataLayer(byte[] data) {
        if (data.length != 2048) {
            throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        }
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        int index = index(x, y, z);
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = index(x, y, z);
        int shift = (index & 1) << 2;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        return data;
    }
}
