// Stand-in for Minecraft's terrain shaping: density of ground below a height (or of a roof above it), height = baseY + amplitude * noise.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record HeightFunction(int baseY, double amplitude, DensityFunction heightNoise, boolean roof) implements DensityFunction {
    /** Blocks over which the density goes from 0 to 1. */
    private static final double SCALE = 32.0;

    /** The height at x, z for a seed: the ground's top or the roof's underside. */
    public double height(long seed, int x, int z) {
        return baseY + amplitude * heightNoise.compute(seed, x, 0, z);
    }

    @Override
    public double compute(long seed, int x, int y, int z) {
        double below = height(seed, x, z) - y;
        return (roof ? -below : below) / SCALE;
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return new HeightFunction(baseY, amplitude, visitor.apply(heightNoise), roof);
    }
}
