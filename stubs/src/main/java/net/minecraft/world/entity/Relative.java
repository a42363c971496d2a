// Stand-in for Minecraft's Relative: which parts of a teleport add to the current position and facing.
package net.minecraft.world.entity;

public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
