// Stand-in for Minecraft's BambooLeaves: how leafy a bamboo stalk is.
package net.minecraft.world.level.block.state.properties;

public enum BambooLeaves {
    NONE, SMALL, LARGE
}
