// Stand-in for Minecraft's DensityFunction: terrain density at a block for a world seed (positive is solid), as a graph of nodes.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
    double compute(long seed, int x, int y, int z);

    /** This node over its children mapped by the visitor; a leaf returns itself. */
    DensityFunction rewriteChildren(Visitor visitor);

    @FunctionalInterface
    interface Visitor {
        DensityFunction apply(DensityFunction child);
    }
}
