// Stand-in for Minecraft's WorldgenRandom: a random source reseeded per chunk and per feature during decoration.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    /** Seeds from the world seed and a chunk's block origin; returns the seed set. */
    public long setDecorationSeed(long levelSeed, int blockX, int blockZ) {
        long seed = levelSeed ^ blockX * 0x9E3779B97F4A7C15L ^ blockZ * 0xC2B2AE3D27D4EB4FL;
        setSeed(seed);
        return seed;
    }

    /** Seeds from a decoration seed, a feature's index and its step. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10_000L * step);
    }
}
