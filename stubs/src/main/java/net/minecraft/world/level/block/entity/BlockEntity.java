// Stand-in for Minecraft's BlockEntity: the extra state of a block at one position, until the block is replaced.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    private volatile boolean removed;

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }
}
