// Stand-in for Minecraft's BlockEntity: the type only; no block entities exist here.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
