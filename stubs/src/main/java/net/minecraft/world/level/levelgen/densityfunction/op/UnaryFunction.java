// Stand-in for Minecraft's UnaryFunction: a one-input density operation.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record UnaryFunction(Type type, DensityFunction input) implements DensityFunction {
    public enum Type {
        /** Clamps to -1..1 and softens the ends; keeps the sign. */
        SQUEEZE
    }

    @Override
    public double compute(long seed, int x, int y, int z) {
        double value = input.compute(seed, x, y, z);
        double clamped = Math.clamp(value, -1.0, 1.0);
        return clamped / 2.0 - clamped * clamped * clamped / 24.0;
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return new UnaryFunction(type, visitor.apply(input));
    }
}
