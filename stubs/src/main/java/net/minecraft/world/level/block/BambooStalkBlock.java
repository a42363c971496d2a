// Stand-in for Minecraft's BambooStalkBlock: a bamboo stalk, bare or leafy.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BambooStalkBlock extends Block {
    public static final EnumProperty<BambooLeaves> LEAVES = EnumProperty.create("leaves", BambooLeaves.class);

    public BambooStalkBlock(Properties properties) {
        super(properties.noOcclusion(), LEAVES);
    }
}
