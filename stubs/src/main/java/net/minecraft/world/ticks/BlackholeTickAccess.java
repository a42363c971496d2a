// Stand-in for Minecraft's BlackholeTickAccess: a tick list that keeps nothing.
package net.minecraft.world.ticks;

public final class BlackholeTickAccess {
    private BlackholeTickAccess() {
    }

    public static <T> LevelTickAccess<T> emptyLevelList() {
        return new LevelTickAccess<>() {
        };
    }
}
