// Stand-in for Minecraft's NoiseRouter: the density functions of a generator: climate inputs and the final terrain density.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
        DensityFunction finalDensity) {
}
