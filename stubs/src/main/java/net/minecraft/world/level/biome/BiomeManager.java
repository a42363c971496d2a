// Stand-in for Minecraft's BiomeManager: the biome at a block, picked among the eight surrounding quart cells by a seeded jitter.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    private final BiomeResolver noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(BiomeResolver noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** A noise biome source for a biome manager: the biome of a quart cell. */
    @FunctionalInterface
    public interface NoiseBiomeSource extends BiomeResolver {
    }

    /** The world seed scrambled for the zoom. */
    public static long obfuscateSeed(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h = (h ^ h >>> 32) * 0xD6E8FEB86659FD93L;
        return h ^ h >>> 32;
    }

    /** The biome of whichever corner cell of the block's (offset by -2) cell lies nearest after jitter. */
    public Holder<Biome> getBiome(int x, int y, int z) {
        int bx = x - 2, by = y - 2, bz = z - 2;
        int cellX = bx >> 2, cellY = by >> 2, cellZ = bz >> 2;
        double fx = (bx & 3) / 4.0, fy = (by & 3) / 4.0, fz = (bz & 3) / 4.0;
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner >> 2 & 1, dy = corner >> 1 & 1, dz = corner & 1;
            double distance = distance(cellX + dx, cellY + dy, cellZ + dz, fx - dx, fy - dy, fz - dz);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corner;
            }
        }
        return noiseBiomeSource.getNoiseBiome(cellX + (best >> 2 & 1), cellY + (best >> 1 & 1), cellZ + (best & 1));
    }

    private double distance(int cellX, int cellY, int cellZ, double dx, double dy, double dz) {
        long h = biomeZoomSeed ^ cellX * 0x9E3779B97F4A7C15L ^ cellY * 0xC2B2AE3D27D4EB4FL ^ cellZ * 0x165667B19E3779F9L;
        h = (h ^ h >>> 29) * 0xBF58476D1CE4E5B9L;
        double jx = ((h & 1023) / 1024.0 - 0.5) * 0.9;
        double jy = ((h >>> 10 & 1023) / 1024.0 - 0.5) * 0.9;
        double jz = ((h >>> 20 & 1023) / 1024.0 - 0.5) * 0.9;
        return (dx + jx) * (dx + jx) + (dy + jy) * (dy + jy) + (dz + jz) * (dz + jz);
    }
}
