// Stand-in for Minecraft's SnowLayerBlock: one to eight layers of snow.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock(Properties properties) {
        super(properties.noOcclusion().replaceable(), LAYERS);
    }
}
