// Stand-in for Minecraft's LevelData: a level's running state; here its game time.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    long getGameTime();

    /** Where players of the level spawn. */
    record RespawnData(BlockPos pos) {
    }
}
