// Stand-in for Minecraft's InterpolatedFunction: marks density interpolated over noise cells; here the input is read at the point itself.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public double compute(long seed, int x, int y, int z) {
        return input.compute(seed, x, y, z);
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return new InterpolatedFunction(visitor.apply(input), cellSizeXz, cellSizeY);
    }
}
