// Stand-in for Minecraft's Entity: something in a level at a position.
package net.minecraft.world.entity;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private Level level;
    private double x;
    private double y;
    private double z;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }
}
