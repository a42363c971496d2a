// Stand-in for Minecraft's LilyPadBlock: a pad floating on water.
package net.minecraft.world.level.block;

public class LilyPadBlock extends VegetationBlock {
    public LilyPadBlock(Properties properties) {
        super(properties);
    }
}
