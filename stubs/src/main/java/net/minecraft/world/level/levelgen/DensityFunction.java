// Stand-in for Minecraft's older density-function interface (levelgen package), which LegacyNoiseChunk's structure term implements.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider context);

    double minValue();

    double maxValue();

    /** A block position to evaluate at. */
    interface FunctionContext {
    }

    /** The positions of a batch of values. */
    interface ContextProvider {
    }
}
