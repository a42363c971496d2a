// Stand-in for Minecraft's MossyCarpetBlock: a moss carpet (pale moss).
package net.minecraft.world.level.block;

public class MossyCarpetBlock extends Block {
    public MossyCarpetBlock(Properties properties) {
        super(properties.noOcclusion());
    }
}
