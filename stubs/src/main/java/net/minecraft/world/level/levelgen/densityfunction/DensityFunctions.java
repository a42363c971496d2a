// Stand-in for Minecraft's DensityFunctions: the holder node that refers to another density function.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Holder;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A reference to a (registered) density function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(long seed, int x, int y, int z) {
            return function.value().compute(seed, x, y, z);
        }

        @Override
        public DensityFunction rewriteChildren(Visitor visitor) {
            return new HolderHolder(Holder.direct(visitor.apply(function.value())));
        }
    }
}
