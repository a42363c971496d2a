// Stand-in for Minecraft's Entity: something in a level at a position, with an id and a facing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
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

    /** Yaw in degrees. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Pitch in degrees. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Sets the motion; nothing moves entities here, so it is not kept. */
    public void setDeltaMovement(Vec3 deltaMovement) {
    }
}
