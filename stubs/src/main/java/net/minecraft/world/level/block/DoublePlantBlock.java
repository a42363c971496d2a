// Stand-in for Minecraft's DoublePlantBlock: a two-block plant with a lower and an upper half.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoublePlantBlock extends VegetationBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    public DoublePlantBlock(Properties properties) {
        super(properties, HALF);
    }
}
