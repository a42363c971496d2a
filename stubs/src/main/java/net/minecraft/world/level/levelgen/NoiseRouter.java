// Stand-in for Minecraft's NoiseRouter: the density functions of a generator: climate inputs, a surface estimate and the final terrain density.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** chunkSurfaceLevel estimates the ground's height in blocks at x, z, whatever y. */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
        DensityFunction chunkSurfaceLevel, DensityFunction finalDensity) {
}
