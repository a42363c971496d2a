// Stand-in for Minecraft's DensityVolume: a grid of sample points, sizes and spacing per axis from a minimum corner.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ, int stepX, int stepY, int stepZ) {
    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
        this(sizeX, sizeY, sizeZ, minX, minY, minZ, 1, 1, 1);
    }

    public int blockX(int i) {
        return minX + i * stepX;
    }

    public int blockY(int i) {
        return minY + i * stepY;
    }

    public int blockZ(int i) {
        return minZ + i * stepZ;
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    /** Column by column, y innermost; no bounds check. */
    public int indexUnchecked(int x, int y, int z) {
        return (x * sizeZ + z) * sizeY + y;
    }
}
