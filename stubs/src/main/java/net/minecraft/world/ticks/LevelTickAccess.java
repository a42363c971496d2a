// Stand-in for Minecraft's LevelTickAccess: the type only; no ticks are scheduled here.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
}
