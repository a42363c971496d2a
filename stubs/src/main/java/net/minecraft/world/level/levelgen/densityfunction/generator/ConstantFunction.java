// Stand-in for Minecraft's ConstantFunction: the same density everywhere.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record ConstantFunction(double value) implements DensityFunction {
    @Override
    public double compute(long seed, int x, int y, int z) {
        return value;
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return this;
    }
}
