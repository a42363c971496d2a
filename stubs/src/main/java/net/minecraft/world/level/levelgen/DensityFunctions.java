// Stand-in for Minecraft's older DensityFunctions (levelgen package): the structure term of the older noise chunk.
package net.minecraft.world.level.levelgen;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** Added to the terrain density for structures, or a marker for none. */
    public interface BeardifierOrMarker extends DensityFunction {
    }
}
