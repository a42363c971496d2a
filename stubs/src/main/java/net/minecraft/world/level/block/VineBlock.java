// Stand-in for Minecraft's VineBlock: a vine clinging to the sides it has set.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");

    public VineBlock(Properties properties) {
        super(properties.noCollision().replaceable(), NORTH, EAST, SOUTH, WEST);
    }
}
