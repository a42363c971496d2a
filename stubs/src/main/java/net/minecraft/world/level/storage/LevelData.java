// Stand-in for Minecraft's LevelData: a level's running state; here its game time.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();
}
