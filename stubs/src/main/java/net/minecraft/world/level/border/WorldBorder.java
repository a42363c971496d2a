// Stand-in for Minecraft's WorldBorder: a square around the origin, 29,999,984 blocks from it by default.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double SIZE = 59_999_968;

    public double getMinX() {
        return -SIZE / 2;
    }

    public double getMinZ() {
        return -SIZE / 2;
    }

    public double getMaxX() {
        return SIZE / 2;
    }

    public double getMaxZ() {
        return SIZE / 2;
    }
}
