// Stand-in for Minecraft's VegetationBlock: plants that stand on the ground.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class VegetationBlock extends Block {
    public VegetationBlock(Properties properties, Property<?>... stateProperties) {
        super(properties.noCollision(), stateProperties);
    }
}
