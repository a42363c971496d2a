// Stand-in for Minecraft's BinaryFunction: a two-input density operation.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    public enum Type { ADD, MUL, MIN, MAX }

    @Override
    public double compute(long seed, int x, int y, int z) {
        // Always computes both inputs; Minecraft's MUL, MIN and MAX can skip the second.
        double a = left.compute(seed, x, y, z);
        double b = right.compute(seed, x, y, z);
        return switch (type) {
            case ADD -> a + b;
            case MUL -> a * b;
            case MIN -> Math.min(a, b);
            case MAX -> Math.max(a, b);
        };
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return new BinaryFunction(type, visitor.apply(left), visitor.apply(right));
    }
}
