// Stand-in for Minecraft's BuiltinDimensionTypes: the overworld and nether dimension types, as values.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.CardinalLighting;

public final class BuiltinDimensionTypes {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384, DimensionType.Skybox.OVERWORLD,
            CardinalLighting.Type.DEFAULT);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256, 128, DimensionType.Skybox.NONE,
            CardinalLighting.Type.NETHER);

    private BuiltinDimensionTypes() {
    }
}
