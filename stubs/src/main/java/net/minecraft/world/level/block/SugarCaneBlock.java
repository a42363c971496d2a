// Stand-in for Minecraft's SugarCaneBlock: a tall stalk plant.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) {
        super(properties.noCollision());
    }
}
